package payment.lib;

import mp.lib.model.BaseAction;
import mp.lib.model.PaymentFlow;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceInfo;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import payment.lib.SmsSender;

/**
 * Sends an SMS to a shortcode. In the content, "{name}" stands for the value of the parameter
 * with that name, from the action's own parameters or else from the ones the payment collected.
 */
public class MoAction extends BaseAction {
    private final String shortcode;
    private final String content;

    public MoAction(String name, String shortcode, String content) {
        super(name);
        this.shortcode = shortcode;
        this.content = content;
    }

    public MoAction(Context context, ServiceInfo service, Bundle bundle) {
        super(bundle);
        this.shortcode = bundle.getString(KEY + "SHORTCODE");
        this.content = bundle.getString(KEY + "CONTENT");
    }

    @Override
    protected String getType() {
        return "mo";
    }

    @Override
    public Bundle getBundle() {
        Bundle b = super.getBundle();
        b.putString(KEY + "SHORTCODE", shortcode);
        b.putString(KEY + "CONTENT", content);
        return b;
    }

    String getText(Map params) {
        // A null content is treated as empty text.
        String text = content == null ? "" : content;
        // The action's own parameters are replaced first, so they win over a collected parameter
        // of the same name.
        for (ActionParam p : getParams()) {
            // A parameter without a value leaves its placeholder for the collected params to fill.
            if (p.getValue() != null) {
                text = text.replace("{" + p.getName() + "}", p.getValue());
            }
        }
        if (params != null) {
            for (Object key : params.keySet()) {
                // A null collected value becomes the text "null" in the message.
                text = text.replace("{" + key + "}", String.valueOf(params.get(key)));
            }
        }
        return text;
    }

    @Override
    public void execute(ServiceInfo service, PaymentMessage payment, Map params, PaymentFlow.FlowCallback callback) {
        SmsSender.send(shortcode, getText(params), null, null);
    }
}
