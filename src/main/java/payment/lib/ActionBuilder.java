package payment.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.braintreegateway.encryption.Braintree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mp.lib.model.Action;

/**
 * Builds the dialog of a payment step that needs the user's input, and hands what the user did
 * to its listeners: an action to send to the payment, or a navigation such as "dialog/action"
 * (show the step again), "dialog/restart", "dialog/state", "dialog/help" or "finish".
 */
public abstract class ActionBuilder {

    /** Receives what the user did in the dialog; returns true when it handled it. */
    public interface ActionListener {
        boolean onAction(ActionBuilder builder, Action action);

        boolean onNavigate(ActionBuilder builder, String target);
    }

    /** Gives the card field encryptor when the step carries the gateway's public key. */
    public final class EncryptionSource {
        public Braintree getEncryptor() {
            // A missing or empty key gives null, meaning no encryption.
            String key = getParam("encryption_key");
            return key == null || key.length() == 0 ? null : new Braintree(key);
        }
    }

    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    protected final EncryptionSource encryptionSource = new EncryptionSource();
    /** Backing out of the first screen ends the payment. */
    protected final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // The target handed to the listeners is "finish".
            navigate("sdk:finish");
        }
    };

    public abstract void setIcon(int iconRes);

    public abstract Dialog createDialog(Context context, DialogFactory factory);

    public abstract void onDialogShown(Context context, Dialog dialog, DialogFactory factory);

    public abstract Map getParams();

    public abstract Bundle saveState();

    /** The server accepted the last action sent. */
    public abstract void onSuccess(String reason);

    /** The server refused the last action sent. */
    public abstract void onFailure(String reason);

    /** Keeps one listener of each class: a listener added again replaces the earlier one. */
    public void addActionListener(ActionListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            // Compares exact classes, so a subclass counts as a different listener; a replaced
            // listener keeps its place in the order.
            if (listeners.get(i).getClass() == listener.getClass()) {
                listeners.set(i, listener);
                return;
            }
        }
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public String getParam(String key) {
        Map params = getParams();
        // A missing map counts as no value; non-string values come back through toString.
        Object value = params == null ? null : params.get(key);
        return value == null ? null : value.toString();
    }

    /** Called after a value of the dialog's state changed; subclasses update their views. */
    @SuppressWarnings("unchecked")
    public void onStateChanged(String key, String value) {
        Map params = getParams();
        if (params != null) {
            // With no map, the change is not stored.
            params.put(key, value);
        }
    }

    /** How the last action sent ended: null when it went through, else the message it failed with. */
    public void setStatusMessage(String message) {
        // null means success and calls onSuccess with a null reason.
        if (message == null) {
            onSuccess(null);
        } else {
            onFailure(message);
        }
    }

    /** The server's error for the last action sent. */
    public void showError(String message) {
        onFailure(message);
    }

    protected void sendAction(Action action) {
        if (action == null) {
            Logger.debug.warn("No action to send");
            return;
        }
        // Iterates over a copy so that a listener may add listeners during dispatch; the first one
        // that returns true stops the rest, and when none does, the action is dropped.
        for (ActionListener listener : new ArrayList<ActionListener>(listeners)) {
            if (listener.onAction(this, action)) {
                return;
            }
        }
    }

    /** url is "<scheme>:<target>"; the target goes to the listeners. */
    protected void navigate(String url) {
        // Only the first colon splits, so "a:b:c" gives "b:c"; without a colon, indexOf gives -1
        // and the whole url becomes the target.
        String target = url.substring(url.indexOf(':') + 1);
        for (ActionListener listener : new ArrayList<ActionListener>(listeners)) {
            if (listener.onNavigate(this, target)) {
                return;
            }
        }
        Logger.debug.warn("Nobody handles " + url);
    }
}
