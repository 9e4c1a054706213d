package com.syneto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * Base of the grading and reporting API stand-ins: a loopback HTTP server taking JSON POSTs signed
 * with X-Syneto-Client-Id and X-Syneto-Signature (SHA-256 hex of client key, client id and body).
 * A request of an unknown client or with a wrong signature gets status 1000 (signature error).
 */
abstract class SignedApiServer {

    static final int SIGNATURE_ERROR = 1000;

    private final HttpServer mServer;
    private final Map<String, String> mClients = new ConcurrentHashMap<>();

    SignedApiServer(String path) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(path, this::serve);
        mServer.start();
    }

    public void addClient(String id, String key) {
        mClients.put(id, key);
    }

    /** The base URL the bootstrap stand-in hands out for this service. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    abstract JSONObject handle(JSONObject request) throws Exception;

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = exchange.getRequestHeaders().getFirst("X-Syneto-Client-Id");
        String key = id == null ? null : mClients.get(id);
        String signature = exchange.getRequestHeaders().getFirst("X-Syneto-Signature");
        try {
            JSONObject answer = key == null || !DigestUtils.sha256Hex(key + id + body).equals(signature)
                    ? new JSONObject().put("status", SIGNATURE_ERROR).put("message", "Signature error")
                    : handle(new JSONObject(body));
            BootstrapServer.respond(exchange, 200, answer.toString());
        } catch (Exception e) {
            BootstrapServer.respond(exchange, 400, "{\"status\":1005,\"message\":\"Invalid request content\"}");
        }
    }
}
