/*
 * Serves one context on a free loopback port. setService fills a concurrent map that getService
 * reads per request, and an empty or missing app_id also gets the error status.
 */
package com.syneto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the bootstrap server, on loopback: GET /index.php/get_service?app_id=..&service=..
 * answers {"status":0,"services":{"<service>":{"servers":["<url>"]}}} for each service it was
 * given, and a non-zero status for any other.
 */
public class BootstrapServer {

    private final HttpServer mServer;
    private final Map<String, String> mServices = new ConcurrentHashMap<>();

    public BootstrapServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/index.php/get_service", this::getService);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setService(String service, String url) {
        mServices.put(service, url);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void getService(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String url = mServices.get(query.getOrDefault("service", ""));
        String body = url == null || query.getOrDefault("app_id", "").isEmpty()
                ? "{\"status\":1,\"message\":\"Unknown service\"}"
                : "{\"status\":0,\"services\":{\"" + query.get("service") + "\":{\"servers\":[\"" + url + "\"]}}}";
        respond(exchange, 200, body);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
