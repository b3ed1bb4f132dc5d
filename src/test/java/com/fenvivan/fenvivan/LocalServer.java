package com.fenvivan.fenvivan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server on 127.0.0.1 standing in for playlist, Xtream Codes, EPG and stream servers: serves the bodies
 * put under a path (query strings included, e.g. "/player_api.php?username=u&password=p"), answers 404 otherwise,
 * and records each request's URI and headers.
 */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, List<String>>> headers = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            headers.add(exchange.getRequestHeaders());
            byte[] body = bodies.get(uri);
            if (body == null) body = bodies.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public LocalServer put(String path, byte[] body) {
        bodies.put(path, body);
        return this;
    }

    public LocalServer put(String path, String body) {
        return put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The base URL, e.g. "http://127.0.0.1:34567". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
