package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the promo server (an ad service, not rebuilt): a small HTTP server on 127.0.0.1
 * serving the settings, promotions and images in data/, checking the app id and secret headers,
 * counting impressions (at once, or on confirmation of the token given with a preload) and keeping
 * the last installed-apps list. Every answer is {"status":{"value","message"},"response"}.
 */
public class PromoServer {
    public static final File DATA = new File("stubs/promoserver/data");

    /** The settings answered (from data/settings.json); a test may change them. */
    public final JSONObject settings;
    public final JSONArray promotions;
    private final JSONObject apps;
    /** Each request, as "METHOD /path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Impressions counted per game id. */
    public final Map<Integer, Integer> impressions = new ConcurrentHashMap<>();
    /** The apps of the last installed-apps submit, or null. */
    public volatile JSONArray installedApps;
    private final Map<String, List<Integer>> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static PromoServer start() throws IOException, JSONException {
        return new PromoServer();
    }

    private PromoServer() throws IOException, JSONException {
        settings = new JSONObject(read("settings.json"));
        promotions = new JSONArray(read("promotions.json"));
        apps = new JSONObject(read("apps.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            if (path.startsWith("/images/")) {
                File f = new File(DATA, "images/" + new File(path).getName());
                if (!f.isFile()) {
                    send(ex, 404, "text/plain", "No image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                }
                return;
            }
            String appId = header(ex, "-App-Id");
            if (!apps.has(String.valueOf(appId))) {
                answer(ex, 401, "Unknown app id " + appId + ".", null);
            } else if (!apps.getString(appId).equals(header(ex, "-Application-Secret"))) {
                answer(ex, 401, "Wrong secret for app " + appId + ".", null);
            } else if (path.equals("/settings")) {
                answer(ex, 200, null, withBase(settings.toString()));
            } else if (path.equals("/promotions")) {
                promotions(ex, query(ex.getRequestURI().getRawQuery()));
            } else if (path.equals("/promotions/confirm") && ex.getRequestMethod().equals("POST")) {
                List<Integer> ids = tokens.remove(String.valueOf(query(body(ex)).get("confirmation_token")));
                if (ids == null) {
                    answer(ex, 200, "Unknown confirmation token.", null);
                } else {
                    count(ids);
                    answer(ex, 200, null, null);
                }
            } else if (path.equals("/users/installed_apps") && ex.getRequestMethod().equals("POST")) {
                installedApps = new JSONObject(body(ex)).getJSONArray("apps");
                answer(ex, 200, null, null);
            } else {
                answer(ex, 404, "Not found: " + path, null);
            }
        } catch (JSONException | RuntimeException e) {
            answer(ex, 400, "Bad request: " + e.getMessage(), null);
        }
    }

    private void promotions(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String adFormat = q.get("ad_format");
        if (!settings.getJSONArray("ad_formats").toString().contains("\"" + adFormat + "\"")) {
            answer(ex, 200, "Ad format " + adFormat + " is disabled.", null);
            return;
        }
        JSONArray found = new JSONArray();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject p = promotions.getJSONObject(i);
            if (p.getJSONArray("formats").toString().contains("\"" + q.get("promotion_format") + "\"")) {
                found.put(p);
                ids.add(p.getInt("game_id"));
            }
        }
        JSONObject res = new JSONObject().put("promotions", found);
        if ("1".equals(q.get("preload"))) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, ids);
            res.put("confirmation_token", token);
        } else {
            count(ids);
        }
        answer(ex, 200, null, withBase(res.toString()));
    }

    private void count(List<Integer> ids) {
        for (Integer id : ids) {
            impressions.merge(id, 1, Integer::sum);
        }
    }

    private String withBase(String json) {
        return json.replace("{base}", url());
    }

    private static String header(HttpExchange ex, String suffix) {
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().endsWith(suffix.toLowerCase())) {
                return h.getValue().get(0);
            }
        }
        return null;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> map = new HashMap<>();
        for (String pair : (q == null ? "" : q).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** An error message makes the status "error"; the response (JSON text) may be null. */
    private static void answer(HttpExchange ex, int code, String error, String response) throws IOException {
        String status = "{\"value\":\"" + (error == null ? "ok" : "error") + "\",\"message\":"
                + JSONObject.quote(error == null ? "" : error) + "}";
        String body = "{\"status\":" + status + (response == null ? "" : ",\"response\":" + response) + "}";
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
