package com.syneto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the LicApi branding service, over HTTPS on loopback with the key of
 * target/licapi.p12 (made by build/licapi-keystore.sh). GET get_branding?target=mobile&product_id=
 * gives branding_id and logo_url, GET get_branding_conf?branding_id= gives picea_one_branding and
 * pdf_branded, GET logo.png the logo (a solid square of the branding's colour).
 */
public class LicApiServer {

    private final HttpsServer mServer;
    private final Map<String, JSONObject> mBrandings = new ConcurrentHashMap<>();
    private final Map<String, Boolean> mPdfBranded = new ConcurrentHashMap<>();
    private final Map<String, Color> mLogoColours = new ConcurrentHashMap<>();

    public LicApiServer(String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(keyStore)) {
            keys.load(stream, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.createContext("/get_branding", this::getBranding);
        mServer.createContext("/get_branding_conf", this::getBrandingConf);
        mServer.createContext("/logo.png", this::getLogo);
        mServer.start();
    }

    public String getUrl() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Serves the branding for the product, under the id brand-PRODUCT. */
    public void setBranding(String productId, JSONObject branding, boolean pdfBranded, Color logo) {
        mBrandings.put("brand-" + productId, branding);
        mPdfBranded.put("brand-" + productId, pdfBranded);
        mLogoColours.put("brand-" + productId, logo);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void getBranding(HttpExchange exchange) throws IOException {
        String id = "brand-" + BootstrapServer.query(exchange.getRequestURI().getRawQuery()).get("product_id");
        if (!mBrandings.containsKey(id)) {
            BootstrapServer.respond(exchange, 404, "{\"status\":1007,\"message\":\"Object not found\"}");
            return;
        }
        BootstrapServer.respond(exchange, 200, "{\"branding_id\":\"" + id + "\",\"logo_url\":\"" + getUrl() + "/logo.png?branding_id=" + id + "\"}");
    }

    private void getBrandingConf(HttpExchange exchange) throws IOException {
        String id = BootstrapServer.query(exchange.getRequestURI().getRawQuery()).get("branding_id");
        JSONObject branding = mBrandings.get(id);
        if (branding == null) {
            BootstrapServer.respond(exchange, 404, "{\"status\":1007,\"message\":\"Object not found\"}");
            return;
        }
        BootstrapServer.respond(exchange, 200, "{\"picea_one_branding\":" + branding + ",\"pdf_branded\":" + mPdfBranded.get(id) + "}");
    }

    private void getLogo(HttpExchange exchange) throws IOException {
        String id = BootstrapServer.query(exchange.getRequestURI().getRawQuery()).get("branding_id");
        BufferedImage logo = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = mLogoColours.getOrDefault(id, Color.GRAY);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) logo.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream stream = exchange.getResponseBody()) {
            png.writeTo(stream);
        }
    }
}
