package mobilepayment;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import mp.lib.model.Action;
import payment.lib.ActionBuilder;

/**
 * Moves between the action dialog's screens: "dialog/action" and "dialog/restart" build it again
 * from the builder's state, "dialog/state" opens the state picker, "dialog/help" the service's
 * help page.
 */
class NavigationActionListener implements ActionBuilder.ActionListener {
    final MpActivity activity;

    NavigationActionListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onAction(ActionBuilder builder, Action action) {
        return false;
    }

    @Override
    public boolean onNavigate(ActionBuilder builder, String target) {
        if ("dialog/action".equals(target) || "dialog/restart".equals(target)) {
            // showDialog reuses a dialog it built before. Removing it first makes it rebuild from
            // the builder's current state.
            activity.removeDialog(MpActivity.DIALOG_ACTION);
            activity.showDialog(MpActivity.DIALOG_ACTION);
        } else if ("dialog/state".equals(target)) {
            activity.showDialog(MpActivity.DIALOG_CARDSTATE);
        } else if ("dialog/help".equals(target) && activity.service != null
                && !TextUtils.isEmpty(activity.service.getFooterUrl())) {
            // Help needs a loaded service with a non-empty footer URL. Otherwise the target falls
            // through as unhandled.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.service.getFooterUrl())));
        } else {
            // False leaves the target to other listeners.
            return false;
        }
        return true;
    }
}
