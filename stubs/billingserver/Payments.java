package billingserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The billing stand-in's payment records and analytics intake. A payment is recorded from the
 * premium SMS text that the operator hands over (receiveMo), priced from the service's offer with
 * its pricecode. The history call (history.xml) lists a user's payments and the non-consumable
 * status call (status.xml) those of one product (sent encoded, as in the SMS), as
 * &lt;payments&gt;&lt;payment request_id service_id app_id user_id product price_amount price_currency
 * credit_amount credit_name status created_at [sku] [product_type]/&gt;&lt;/payments&gt;, with the
 * plain product name, the in-app secret as app id (a payment's confirm polls are signed with it)
 * and the status the confirm call gives. Analytics uploads are kept as JSON text.
 */
public class Payments {
    private final BillingServer server;
    private final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each analytics upload: the JSON array of sessions, as sent. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    Payments(BillingServer server) {
        this.server = server;
    }

    /** Records the payment an MO text "keyword sid uid sku product requestId pricecode [mNNN][Cx]" asks for. */
    public void receiveMo(String text) {
        String[] t = text.split(" ");
        Map<String, String> p = new HashMap<>();
        p.put("service_id", t[1]);
        p.put("app_id", server.secrets.get(t[1]));
        p.put("user_id", t[2]);
        if (!t[3].equals("null")) {
            p.put("sku", t[3]);
        }
        if (!t[4].equals("null")) {
            p.put("product", URLDecoder.decode(t[4], StandardCharsets.UTF_8));
        }
        p.put("request_id", t[5]);
        p.put("created_at", String.valueOf(System.currentTimeMillis()));
        double multiplier = t.length > 7 && t[7].startsWith("m") ? Integer.parseInt(t[7].substring(1).split("C")[0]) / 100.0 : 1;
        Matcher offer = Pattern.compile("<offer\\b[^>]*pricecode=\"" + Pattern.quote(t[6]) + "\"[^>]*>")
                .matcher(server.services.get(t[1]));
        if (!offer.find()) {
            throw new IllegalArgumentException("no offer " + t[6]);
        }
        p.put("price_amount", attr(offer.group(), "price_amount"));
        p.put("price_currency", attr(offer.group(), "price_currency"));
        p.put("credit_amount", String.valueOf((long) Math.floor(Long.parseLong(attr(offer.group(), "credit_base")) * multiplier)));
        p.put("credit_name", attr(offer.group(), "credit_name"));
        records.add(p);
    }

    static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    /** Answers the routes this class serves; false for any other path. */
    boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/api/v1/in-app/android.json") && ex.getRequestMethod().equals("POST")) {
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(new ByteArrayInputStream(in.readAllBytes()));
            }
            uploads.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            BillingServer.answer(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        boolean status = path.equals("/api/in-app-payments/status.xml");
        if (!status && !path.equals("/api/in-app-payments/history.xml")) {
            return false;
        }
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nv = pair.split("=", 2);
            q.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
        }
        String secret = server.secrets.get(String.valueOf(q.get("service_id")));
        if (secret == null || !BillingServer.signed(query, secret)) {
            BillingServer.answer(ex, 403, "text/plain", new byte[0]);
            return true;
        }
        StringBuilder xml = new StringBuilder("<payments>");
        synchronized (records) {
            for (Map<String, String> p : records) {
                if (p.get("service_id").equals(q.get("service_id")) && p.get("user_id").equals(q.get("user_id"))
                        && (!status || Objects.equals(p.get("product"), URLDecoder.decode(q.get("product"), StandardCharsets.UTF_8)))) {
                    xml.append("<payment");
                    for (Map.Entry<String, String> e : p.entrySet()) {
                        xml.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
                    }
                    xml.append(" status=\"").append(server.statuses.getOrDefault(p.get("request_id"), "NOTCONFIRMED"));
                    xml.append(status ? "\" product_type=\"1\"/>" : "\"/>");
                }
            }
        }
        BillingServer.answer(ex, 200, "text/xml", xml.append("</payments>").toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
