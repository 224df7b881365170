package io.tracking.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the tracking server: HTTP on 127.0.0.1 for the paths the SDK uses. It logs each
 * request (method, path, params) and answers 200. It keeps, per install (tenjin_reference_id), the
 * ad network named by the utm_source of the install referrer it was sent; GET /v0/user answers
 * it as {"ad_network": ...}, "organic" when no referrer came.
 */
public class TrackingServer {
    private static final List<String> POST_PATHS = Arrays.asList("/v0/event", "/v0/purchase", "/v0/ad_impression", "/v0/conversion-values");

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> networks = new ConcurrentHashMap<String, String>();

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }
    }

    private TrackingServer(HttpServer server) {
        this.server = server;
    }

    public static TrackingServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final TrackingServer tracking = new TrackingServer(http);
        http.createContext("/", exchange -> {
            try {
                tracking.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return tracking;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        System.out.println("[tracking-server] " + method + " " + path + " " + params);

        boolean post = "POST".equals(method) && POST_PATHS.contains(path);
        boolean user = "GET".equals(method) && "/v0/user".equals(path);
        if (!post && !user) {
            send(exchange, 404, "{}");
            return;
        }
        requests.add(new Request(method, path, params));

        String install = params.get("tenjin_reference_id");
        if (post && install != null) {
            String network = utmSource(params.containsKey("referrer") ? params.get("referrer") : params.get("huawei_referrer"));
            if (network != null) {
                networks.put(install, network);
            }
        }
        if (user) {
            String network = install == null ? null : networks.get(install);
            send(exchange, 200, "{\"ad_network\":\"" + (network == null ? "organic" : network) + "\"}");
        } else {
            send(exchange, 200, "{}");
        }
    }

    private static String utmSource(String referrer) {
        return referrer == null ? null : parse(referrer).get("utm_source");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
