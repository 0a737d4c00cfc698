package payment.lib;

import mp.lib.model.Action;
import mp.lib.model.BaseAction;
import mp.lib.model.PaymentFlow;
import mp.lib.model.PaymentMessage;
import mp.lib.model.ServiceInfo;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Waits for an incoming SMS that the pattern (a regular expression) finds. The text it matched,
 * or its first group, becomes the value of the parameter named like the trigger. The actions it
 * holds (a step's answer nests them in the trigger) are the ones its SMS brings.
 */
public class TriggerAction extends BaseAction {
    /**
     * Compiled afresh on every match call, so any regular expression a bundle brings takes effect
     * without further setup.
     */
    private final String pattern;
    /**
     * Volatile, so a value kept by match on one thread is seen by execute on another.
     */
    private volatile String matched;
    private final List<Action> next = new ArrayList<Action>();

    public TriggerAction(String name, String pattern) {
        super(name);
        this.pattern = pattern;
    }

    public TriggerAction(Context context, ServiceInfo service, Bundle bundle) {
        super(bundle);
        // Same key getBundle writes, so a trigger rebuilt from its own bundle keeps its pattern.
        this.pattern = bundle.getString(KEY + "PATTERN");
    }

    @Override
    protected String getType() {
        return "trigger";
    }

    @Override
    public Bundle getBundle() {
        Bundle b = super.getBundle();
        b.putString(KEY + "PATTERN", pattern);
        return b;
    }

    public void addNext(Action action) {
        next.add(action);
    }

    /**
     * The list itself, not a copy: what callers add here becomes part of the trigger.
     */
    public List<Action> getNext() {
        return next;
    }

    public String getTriggerText() {
        return pattern;
    }

    /** True when the SMS body is the one awaited; its value is then kept. */
    public boolean match(String body) {
        // find searches anywhere in the body. With "code (\\d+)", the body "your code 1234" keeps
        // "1234"; with no group it would keep "code 1234".
        Matcher m = Pattern.compile(pattern).matcher(body);
        if (!m.find()) {
            return false;
        }
        matched = m.groupCount() > 0 ? m.group(1) : m.group();
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(ServiceInfo service, PaymentMessage payment, Map params, PaymentFlow.FlowCallback callback) {
        // Before any match the parameter is left unset.
        if (matched == null) {
            Logger.debug.warn("Trigger " + getName() + " has received no SMS yet");
        } else if (params != null) {
            params.put(getName(), matched);
        }
    }
}
