package payment.lib;

import android.content.Context;
import android.os.Bundle;

import mp.lib.model.ServiceInfo;

/** Restores an ActionBuilder from the state it saved. */
public final class ActionBuilderFactory {
    private ActionBuilderFactory() {
    }

    public static ActionBuilder create(Context context, ServiceInfo service, Bundle state) {
        // state must not be null.
        String type = state.getString(PrefsUtils.SDK_PREFIX + ".key.ATYPE");
        if ("CCB".equals(type)) {
            return new PaymentDialog(context, service, state);
        } else if ("PANES".equals(type)) {
            return new PaneDialog(context, service, state);
        }
        // Any other type, or none at all, gives null, which callers must handle.
        Logger.debug.warn("Unknown action dialog type " + type);
        return null;
    }
}
