package billingserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import mp.lib.model.Widget;

/**
 * Stand-in for the billing server's step routes (part of the billing stand-in): the carrier
 * billing, credit card and widget services in data/salon-dcb.xml, salon-card.xml and
 * salon-widget.xml, the http_request steps their actions call (POST /steps/&lt;step&gt;?service=..,
 * answered in the &lt;response&gt; form CardStep reads) and the widget page (GET /mobile_widget/..).
 * Prices, credits and SMS routing come from the service's offer and the request. The card screens
 * carry the gateway's public key (encryption_key); the card fields arrive encrypted with it and are
 * decrypted with the private key before the checks. Its steps bill nothing: a payment stays
 * NOTCONFIRMED unless a test's own call marks it paid or failed.
 */
public class PaymentSteps {
    private static final Map<BillingServer, PaymentSteps> ALL = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String HOST = "https://a.acmepay.example/steps/";
    /** The card fields that the card screens encrypt. */
    private static final String[] ENCRYPTED = {"card_holder_name", "card_number", "card_expiration_date", "card_cvv"};
    private static final KeyPair GATEWAY_KEYS;
    private static final Pattern OFFER = Pattern.compile("<offer\\b[^>]*>");

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            GATEWAY_KEYS = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private final BillingServer server;

    /** Outcome (CONFIRMED or BILLFAIL) per service id, set only by markPaid and markFailed. */
    private final Map<String, String> outcomes = new ConcurrentHashMap<>();
    /** The form each step received last, by step name, as sent (card fields encrypted). */
    public final Map<String, Map<String, String>> forms = new ConcurrentHashMap<>();
    /** Accounts: e-mail to password (SHA-1 hex). */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** The PIN the carrier billing service sent last, and the card on file (number, CVV). */
    public volatile String pin;
    public volatile String cardNumber;
    public volatile String cardCvv;

    /** Adds the three services to the server (secret "salon-secret") and answers their steps. */
    public static PaymentSteps serve(BillingServer server) throws IOException {
        for (String id : new String[] {"salon-dcb", "salon-card", "salon-widget"}) {
            server.addService(id, "salon-secret",
                    new String(Files.readAllBytes(new File(BillingServer.DATA, id + ".xml").toPath()), StandardCharsets.UTF_8));
        }
        PaymentSteps steps = new PaymentSteps(server);
        ALL.put(server, steps);
        return steps;
    }

    private PaymentSteps(BillingServer server) {
        this.server = server;
    }

    public void markPaid(String serviceId) {
        outcomes.put(serviceId, "CONFIRMED");
    }

    public void markFailed(String serviceId) {
        outcomes.put(serviceId, "BILLFAIL");
    }

    /** Answers the request when it is one of these routes. */
    static boolean handle(BillingServer server, HttpExchange ex, String path) throws IOException {
        PaymentSteps steps = ALL.get(server);
        if (steps == null || !(path.startsWith("/steps/") || path.startsWith("/mobile_widget/"))) {
            return false;
        }
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/mobile_widget/")) {
            String[] parts = path.split("/");
            String body = parts.length > 3 ? steps.outcome(parts[2]) : steps.widgetPage(query);
            reply(ex, parts.length > 3 ? "text/plain" : "text/html", body);
        } else {
            String step = path.substring("/steps/".length());
            Map<String, String> in = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            steps.forms.put(step, in);
            Map<String, String> plain = new HashMap<>(in);
            for (String field : ENCRYPTED) {
                if (plain.get(field) != null) {
                    plain.put(field, decrypt(plain.get(field)));
                }
            }
            reply(ex, "text/xml", "<response>" + steps.answer(step, query.get("service"), plain) + "</response>");
        }
        return true;
    }

    /** A card field sealed with the gateway's public key, opened with its private key. */
    public static String decrypt(String sealed) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, GATEWAY_KEYS.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not sealed with the gateway key: " + sealed, e);
        }
    }

    /** An attribute of the service's first offer. */
    private String offer(String serviceId, String name) {
        Matcher m = OFFER.matcher(server.services.get(serviceId));
        return m.find() ? Payments.attr(m.group(), name) : null;
    }

    private String outcome(String serviceId) {
        return outcomes.getOrDefault(serviceId, "NOTCONFIRMED");
    }

    private String answer(String step, String service, Map<String, String> in) {
        String paid = outcome(service);
        String done = "<status>" + paid + "</status>" + ("CONFIRMED".equals(paid)
                ? "<prompt>Thank you! Your " + offer(service, "product_name") + " are on their way.</prompt>"
                : "BILLFAIL".equals(paid) ? "<hint>Your payment failed.</hint>" : "<prompt>Your payment is being processed.</prompt>");
        switch (step) {
            case "start":
                if ("salon-dcb".equals(service)) {
                    return "<action type=\"ui_dialog\" name=\"consent\" title=\"Pay with your phone bill\">"
                            + "<pane kind=\"text\">" + offer(service, "price_amount") + " " + offer(service, "price_currency")
                            + " is added to your next phone bill.</pane>"
                            + "<pane kind=\"web\">&lt;a href='sdk:dialog/help'&gt;Terms&lt;/a&gt;</pane>"
                            + "<pane kind=\"select\" param=\"plan\" selected=\"0\"><option label=\"Once\" value=\"once\"/>"
                            + "<option label=\"Every month\" value=\"monthly\"/></pane></action>"
                            + "<action type=\"ui_prompt\" name=\"phone\" param=\"msisdn\" pattern=\"\\+?[0-9]{7,15}\" label=\"Your phone number\""
                            + " error_label=\"Not a phone number\" display_error=\"true\" remember=\"false\" input_type=\"3\"/>"
                            + step("confirm", service, "DCB_XML", "<param name=\"msisdn\" required=\"true\"/><param name=\"plan\"/>");
                }
                return predefined(cardNumber != null ? (accounts.isEmpty() ? "verify_cvv" : "select_existing_card")
                        : accounts.isEmpty() ? "add_credit_card" : "setup_account", service);
            case "confirm":
                pin = String.format("%04d", new Random().nextInt(10000));
                return "<action type=\"mo\" name=\"request_pin\" shortcode=\"" + offer(service, "shortcode") + "\" content=\""
                        + offer(service, "keyword") + " PIN {msisdn}\">"
                        + "<params><param name=\"msisdn\" value=\"" + in.get("msisdn") + "\"/></params></action>"
                        + "<trigger type=\"pin\" pattern=\"PIN ([0-9]{4})\">"
                        + step("verify", service, "DCB_XML", "<param name=\"pin\" required=\"true\"/>") + "</trigger>";
            case "verify":
                return "<action type=\"payment\" name=\"done\" status=\"" + (in.get("pin").equals(pin) ? paid : "BILLFAIL") + "\"/>";
            case "card":
                if (in.get("card_number").endsWith("0002")) {
                    return "<hint>Your card was declined.</hint>" + predefined("add_credit_card", service);
                }
                cardNumber = in.get("card_number");
                cardCvv = in.get("card_cvv");
                return done;
            case "cvv":
                return in.get("card_cvv").equals(cardCvv) ? done
                        : "<hint>Wrong security code.</hint>" + predefined("verify_cvv", service);
            case "password":
                return accounts.containsValue(in.get("password")) ? done
                        : "<hint>Wrong password.</hint>" + predefined("select_existing_card", service);
            case "account":
                accounts.put(in.get("email"), in.get("password"));
                return predefined("add_credit_card", service);
            case "login":
                return in.get("password").equals(accounts.get(in.get("email")))
                        ? predefined(cardNumber != null ? "verify_cvv" : "add_credit_card", service)
                        : "<hint>Wrong e-mail or password.</hint>" + predefined("setup_account", service);
            case "recover":
                return accounts.containsKey(in.get("email")) ? predefined("setup_account", service)
                        : "<hint>No account for " + in.get("email") + ".</hint>" + predefined("setup_account", service);
            default:
                return "";
        }
    }

    private static String step(String name, String service, String response, String params) {
        return step(name, name, service, response, params);
    }

    private static String step(String name, String route, String service, String response, String params) {
        return "<action type=\"http_request\" name=\"" + name + "\" url=\"" + HOST + route + "?service=" + service
                + "\" method=\"POST\" response=\"" + response + "\"><params>" + params + "</params></action>";
    }

    /** A card screen with the steps its buttons send. */
    private String predefined(String name, String service) {
        String req = " required=\"true\"/>";
        String last4 = cardNumber == null ? "" : "<param name=\"last4digits\" value=\"" + cardNumber.substring(cardNumber.length() - 4) + "\"/>";
        String email = accounts.isEmpty() ? "" : "<param name=\"email\" value=\"" + accounts.keySet().iterator().next() + "\"/>";
        String key = Base64.getEncoder().encodeToString(GATEWAY_KEYS.getPublic().getEncoded());
        return "<action type=\"ui_predefined\" name=\"" + name + "\"><params><param name=\"price_amount\" value=\""
                + offer(service, "price_amount") + "\"/><param name=\"price_currency\" value=\"" + offer(service, "price_currency") + "\"/>"
                + "<param name=\"encryption_key\" value=\"" + key + "\"/>" + last4 + email + "</params><actions>"
                + step("confirm", "card", service, "CCB_XML", "<param name=\"card_holder_name\"" + req + "<param name=\"card_number\"" + req
                        + "<param name=\"card_expiration_date\"" + req + "<param name=\"card_cvv\"" + req
                        + "<param name=\"card_holder_state\"/><param name=\"card_holder_city\"/>")
                + step("confirm_cvv", "cvv", service, "CCB_XML", "<param name=\"card_cvv\"" + req)
                + step("login_account", "login", service, "CCB_XML", "<param name=\"email\"" + req + "<param name=\"password\"" + req)
                + step("create_account", "account", service, "CCB_XML", "<param name=\"email\"" + req + "<param name=\"password\"" + req)
                + step("recover_password", "recover", service, "CCB_XML", "<param name=\"email\"" + req)
                + step("confirm_new_card", "password", service, "CCB_XML", "<param name=\"password\"" + req)
                + step("confirm_password", "password", service, "CCB_XML", "<param name=\"password\"" + req)
                + "</actions></action>";
    }

    /** The page: the product at the requested price (else the offer's), paid by SMS to the offer's shortcode. */
    private String widgetPage(Map<String, String> q) {
        String bridge = Widget.FortumoAndroid.class.getSimpleName();
        String service = q.get("service_id");
        String price = q.containsKey("tc_price") ? q.get("tc_price") : offer(service, "price_amount");
        String currency = q.containsKey("tc_currency") ? q.get("tc_currency") : offer(service, "price_currency");
        double multiplier = Double.parseDouble(q.getOrDefault("multiplier", "1"));
        long credits = (long) Math.floor(Long.parseLong(offer(service, "credit_base")) * multiplier);
        return "<html><body><p>" + q.get("product_name") + " for " + price + " " + currency + "</p>"
                + "<button onclick=\"B.sendSms('" + offer(service, "shortcode") + "','" + offer(service, "keyword") + " "
                + q.get("payment_code") + "')\">Pay by SMS</button>"
                + "<button onclick=\"B.onClose()\">Close</button><script>var B = window['" + bridge + "'];"
                + "setInterval(function () { fetch('" + service + "/status').then(function (r) { return r.text(); })"
                + ".then(function (s) { if (s == 'CONFIRMED') B.onSuccess('" + q.get("payment_code") + "', '" + credits + "', '"
                + price + "', '" + currency + "', '" + offer(service, "credit_name") + "');"
                + " else if (s == 'BILLFAIL') B.onFailed(); }); }, 2000);</script></body></html>";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
