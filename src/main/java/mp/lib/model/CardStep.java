package mp.lib.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import payment.lib.Logger;
import payment.lib.PrefsUtils;
import payment.lib.ServiceException;
import payment.lib.SmallXmlParser;
import payment.lib.TriggerAction;
import payment.lib.UrlUtil;

/**
 * An http_request action: sends its parameters to the server and reads the answer
 * <pre>
 * &lt;response&gt;
 *   &lt;status&gt;CONFIRMED&lt;/status&gt;   the payment's new status, optional
 *   &lt;prompt&gt;..&lt;/prompt&gt;          a message for the user: the step succeeded
 *   &lt;hint&gt;..&lt;/hint&gt;              a message for the user: the step failed
 *   &lt;service ..&gt;..&lt;/service&gt;     the service to go on with
 *   &lt;action ../&gt; &lt;trigger ../&gt;  the actions to go on with; a trigger may hold the actions
 *                                 its SMS brings
 * &lt;/response&gt;
 * </pre>
 * A parameter without a value takes the one the payment collected under its name. A required
 * parameter without a value, or a value its pattern refuses, stops the step (code 11).
 */
public class CardStep extends BaseAction {
    private final Context context;
    private final ServiceInfo service;
    private final String url;
    private final String method;
    private final int responseType;
    /**
     * volatile so that cancel, called from another thread, sees the Client that execute set.
     */
    private volatile Client client;
    private String prompt;
    private String hint;
    private Intent nextIntent;
    private Action nextAction;

    public CardStep(Context context, ServiceInfo service, Bundle bundle) {
        super(bundle);
        this.context = context;
        this.service = service;
        this.url = bundle.getString(KEY + "URL");
        this.method = bundle.getString(KEY + "METHOD");
        this.responseType = bundle.getInt(KEY + "RESPONSE");
    }

    public CardStep(Context context, ServiceInfo service, String url, String method, String name, int responseType) {
        super(name);
        this.context = context;
        this.service = service;
        this.url = url;
        this.method = method;
        this.responseType = responseType;
    }

    @Override
    protected String getType() {
        return "http_request";
    }

    @Override
    public Bundle getBundle() {
        Bundle b = super.getBundle();
        b.putString(KEY + "URL", url);
        b.putString(KEY + "METHOD", method);
        b.putInt(KEY + "RESPONSE", responseType);
        return b;
    }

    public String getPrompt() { return prompt; }
    public String getHint() { return hint; }
    public Intent getNextIntent() { return nextIntent; }
    public Action getNextAction() { return nextAction; }

    /** Aborts the request under way. */
    public void cancel() {
        // Read once into a local so the null check and the call use the same instance.
        Client c = client;
        if (c != null) {
            c.cancel();
        }
    }

    @Override
    public void execute(ServiceInfo service, PaymentMessage payment, Map params, PaymentFlow.FlowCallback callback)
            throws ServiceException {
        Map<String, String> values = new HashMap<String, String>();
        for (ActionParam p : getParams()) {
            String value = p.getValue();
            // A value set on the parameter wins; only an empty one falls back to what the payment
            // collected under the same name.
            if (TextUtils.isEmpty(value) && params != null && params.get(p.getName()) != null) {
                value = params.get(p.getName()).toString();
            }
            if (TextUtils.isEmpty(value)) {
                if (p.isRequired()) {
                    throw new ServiceException(false, 11, "parameter " + p.getName() + " missing");
                }
                // An optional parameter with no value is left out of the request entirely.
                continue;
            }
            // matches() needs the whole value to fit the pattern, not just a part of it.
            if (p.getPattern() != null && !p.getPattern().matcher(value).matches()) {
                throw new ServiceException(false, 11, "parameter " + p.getName() + " not valid");
            }
            values.put(p.getName(), value);
        }
        // Stored before the request is sent so that cancel can reach it while the request runs.
        client = new Client(context, payment);
        UrlUtil.Response response = client.send(values);
        // A ServiceException thrown by onResponse (code 8 or -5) passes through unchanged; any
        // other error becomes code -73 with its message, or "null" when it has none.
        if (response.error instanceof ServiceException) {
            throw (ServiceException) response.error;
        } else if (response.error != null) {
            throw new ServiceException(false, -73, String.valueOf(response.error.getMessage()));
        }
    }

    private final class Client extends UrlUtil {
        private final PaymentMessage payment;

        Client(Context context, PaymentMessage payment) {
            super(context);
            this.payment = payment;
        }

        Response send(Map<String, String> values) {
            return execute(new HttpRequest(uriBuilder(url).build().toString(), values, 1, 20000, 0, method));
        }

        @Override
        protected void onResponse(Response response) throws IOException {
            // Anything but 200, or a response with no body, fails with code 8 before any parsing.
            if (response.statusCode != HttpURLConnection.HTTP_OK || response.stream == null) {
                throw new ServiceException(true, 8, "step " + getName() + " answered " + response.statusCode);
            }
            try {
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setInput(response.stream, "UTF-8");
                // Steps onto the root element; the loop then reads its children until the root's
                // end tag.
                xpp.nextTag();
                while (xpp.nextTag() == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if ("status".equals(tag)) {
                        String status = xpp.nextText();
                        if (payment != null) {
                            // Other threads that change the payment also lock on it, so the status
                            // is applied as one step.
                            synchronized (payment) {
                                payment.applyStatusText(status);
                            }
                        }
                    } else if ("prompt".equals(tag)) {
                        prompt = xpp.nextText();
                    } else if ("hint".equals(tag)) {
                        hint = xpp.nextText();
                    } else if ("service".equals(tag)) {
                        // parseService consumes the element through its end tag, so the loop
                        // resumes at the next sibling.
                        ServiceInfo next = new SmallXmlParser(context, null, service.getAppId()).parseService(xpp);
                        nextIntent = new Intent().putExtra(PrefsUtils.SDK_PREFIX + ".extra.SERVICE", next.toBundle());
                    } else if ("action".equals(tag) || "trigger".equals(tag)) {
                        Action a;
                        if ("trigger".equals(tag)) {
                            TriggerAction trigger = ActionFactory.parseTrigger(xpp);
                            // the actions nested in a trigger wait for its SMS
                            while (xpp.nextTag() == XmlPullParser.START_TAG) {
                                trigger.addNext(ActionFactory.parseActionAt(context, service, xpp, responseType));
                            }
                            a = trigger;
                        } else {
                            a = ActionFactory.parseActionAt(context, service, xpp, responseType);
                        }
                        // Only the first action or trigger becomes nextAction; later ones reach
                        // the service only through the branch below.
                        if (nextAction == null) {
                            nextAction = a;
                        }
                        // With response type 1, every action also joins the service's list and its
                        // pending queue.
                        if (responseType == 1) {
                            service.addAction(a);
                        }
                    } else {
                        Logger.debug.warn("Step " + getName() + ": unknown element " + tag);
                        // An unknown element must hold text only; a nested element makes nextText
                        // throw, which ends the step with code -5.
                        xpp.nextText();
                    }
                }
            } catch (XmlPullParserException e) {
                throw new ServiceException(true, -5, "step " + getName() + ": " + e.getMessage());
            } finally {
                // Runs on every path, including the exceptions above.
                response.stream.close();
            }
        }
    }
}
