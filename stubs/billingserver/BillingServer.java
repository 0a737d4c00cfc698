package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the billing server (a billing service, not rebuilt): a small HTTP server on
 * 127.0.0.1. It serves each service's bundle (a zip holding xml/&lt;service id&gt;.xml), checking the
 * request's signature against the service's in-app secret, and answers the payment status poll.
 * A payment counts as unpaid (NOTCONFIRMED) until a test's own call marks it paid or failed.
 */
public class BillingServer {
    public static final File DATA = new File("stubs/billingserver/data");

    /** The service XML served per service id; a test may add or change one. */
    public final Map<String, String> services = new ConcurrentHashMap<>();
    /** The in-app secret per service id. */
    public final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Final statuses (CONFIRMED or BILLFAIL) per request id, set only by markPaid and markFailed. */
    final Map<String, String> statuses = new ConcurrentHashMap<>();
    /** Each request, as "METHOD /path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When not 0, the bundle requests are answered with this status instead. */
    public volatile int bundleStatus;
    private final HttpServer server;
    /** Payment records for the history and non-consumable status calls, and analytics uploads. */
    public final Payments payments = new Payments(this);

    /** Starts with the service in data/salon-coins.xml, whose secret is "salon-secret". */
    public static BillingServer start() throws IOException {
        BillingServer s = new BillingServer();
        s.addService("salon-coins", "salon-secret",
                new String(Files.readAllBytes(new File(DATA, "salon-coins.xml").toPath()), StandardCharsets.UTF_8));
        return s;
    }

    private BillingServer() throws IOException {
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

    public void addService(String serviceId, String secret, String xml) {
        services.put(serviceId, xml);
        secrets.put(serviceId, secret);
    }

    public void markPaid(String requestId) {
        statuses.put(requestId, "CONFIRMED");
    }

    public void markFailed(String requestId) {
        statuses.put(requestId, "BILLFAIL");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        String[] parts = path.split("/");
        try {
            if (path.startsWith("/api/services/in-app-library/android/") && path.endsWith(".zip")) {
                bundle(ex, parts[parts.length - 1].replace(".zip", ""));
            } else if (path.startsWith("/api/in-app-payments/confirm/") && parts.length == 8) {
                confirm(ex, parts[4], parts[5], parts[6], parts[7]);
            } else if (!payments.handle(ex, path) && !PaymentSteps.handle(this, ex, path)) {
                answer(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            answer(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void bundle(HttpExchange ex, String serviceId) throws IOException {
        String xml = services.get(serviceId);
        if (bundleStatus != 0) {
            answer(ex, bundleStatus, "text/plain", new byte[0]);
        } else if (xml == null) {
            answer(ex, 404, "text/plain", new byte[0]);
        } else if (!signed(ex.getRequestURI().getRawQuery(), secrets.get(serviceId))) {
            answer(ex, 403, "text/plain", new byte[0]);
        } else {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(zip);
            out.putNextEntry(new ZipEntry("xml/" + serviceId + ".xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.close();
            answer(ex, 200, "application/zip", zip.toByteArray());
        }
    }

    /** The signature is the hash of the other parameters as name=value in name order, then the secret. */
    static boolean signed(String query, String secret) {
        Map<String, String> params = new TreeMap<>();
        String sig = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.equals("sig")) {
                sig = value;
            } else {
                params.put(name, value);
            }
        }
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append(k).append('=').append(v));
        return md5(sb.append(secret).toString()).equals(sig);
    }

    private void confirm(HttpExchange ex, String serviceId, String userId, String requestId, String sig) throws IOException {
        String secret = secrets.get(serviceId);
        String status;
        if (secret == null || !md5(serviceId + userId + requestId + secret).equals(sig)) {
            status = "SECERR";
        } else {
            status = statuses.getOrDefault(requestId, "NOTCONFIRMED");
        }
        answer(ex, 200, "text/xml", ("<r><status>" + status + "</status><phone></phone></r>").getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
