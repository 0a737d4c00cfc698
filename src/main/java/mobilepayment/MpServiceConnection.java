package mobilepayment;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The activity's link to MpService. Once bound, the activity hears the service's callbacks and
 * the service fetch starts, unless a service or a fetcher survived from an earlier instance.
 */
class MpServiceConnection implements ServiceConnection {
    final MpActivity activity;

    MpServiceConnection(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.mpService = ((MpService.LocalBinder) binder).getService();
        // Set on every connect, also when the fetch below is skipped, so a recreated activity
        // still gets callbacks.
        activity.mpService.setListener(activity);
        if (activity.service == null && activity.serviceFetcher == null) {
            // If the fetcher cannot be set up, the activity finishes with failure and no fetch
            // runs.
            if (!activity.initServiceFetcher()) {
                activity.finishWithFailure();
                return;
            }
            activity.fetching = true;
            activity.serviceFetcher.fetch(activity, activity.serviceId, activity.appSecret);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so code that checks mpService, such as PaymentActionListener, stops using it.
        activity.mpService = null;
    }
}
