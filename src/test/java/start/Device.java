package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Plays Android's part under Robolectric for the start command and the tests: it opens each
 * activity that the app starts (pausing the one it covers), closes finished ones (resuming the one
 * below), answers permission requests as the user would (after a denial Android asks with a
 * rationale), taps the positive button of a dialog that shows, closes a full-screen ad once it is
 * shown, and prints each screen reached.
 */
public class Device {
    /** How the user answers the next permission requests. */
    public boolean grant = true;
    /**
     * The stack of open screens; the first element is the one in front.
     */
    public final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** The simple name of each activity opened, in order. */
    public final List<String> opened = new ArrayList<>();
    /**
     * Robolectric keeps returning the latest dialog and the last permission request, so
     * remembering them means each is answered only once.
     */
    private Dialog answeredDialog;
    private ShadowActivity.PermissionsRequest answeredRequest;

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        ActivityController<? extends Activity> below = screens.peek();
        // A finishing screen underneath is closed rather than paused.
        if (below != null && below.get().isFinishing()) {
            screens.pop().close();
        } else if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type;
        try {
            // Only explicit intents get here; the class comes from the component name.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // The controller is pushed before setup so that top() already returns the new screen.
        screens.push(controller);
        opened.add(type.getSimpleName());
        controller.setup();
        String extras = intent.getExtras() == null ? "" : " " + intent.getExtras();
        // Extras are cut to 120 characters: the first 117 plus "...".
        System.out.println("Screen: " + type.getSimpleName() + (extras.length() > 120 ? extras.substring(0, 117) + "..." : extras));
        // This handles whatever the new screen did during setup.
        step();
        return (T) controller.get();
    }

    /** Runs the main looper for this long, in small steps, doing Android's and the user's part after each. */
    public void run(long millis) {
        // The time runs in 100 ms slices, so 250 ms runs three slices (300 ms).
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step();
        }
    }

    private void step() {
        // The loop repeats while a pass did something and ends after the first pass that does
        // nothing.
        for (boolean acted = true; acted && !screens.isEmpty(); ) {
            acted = false;
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            Intent started = shadow.getNextStartedActivity();
            // An intent without a component cannot be opened here; it is consumed and not
            // launched.
            if (started != null && started.getComponent() == null) {
                // The system's permission screen is answered below; any other such intent leaves the app.
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
                    System.out.println("Opens outside the app: " + started);
                acted = true;
                continue;
            }
            if (started != null) {
                // launch runs step itself for the new screen, so this pass stops.
                launch(started);
                return;
            }
            if (top.isFinishing()) {
                close();
                acted = true;
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answeredRequest) {
                answeredRequest = request;
                answer(screens.peek(), request);
                acted = true;
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog != answeredDialog) {
                answeredDialog = dialog;
                android.widget.Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive == null || positive.getVisibility() != android.view.View.VISIBLE)
                    continue; // a progress dialog: nothing to tap
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " "
                        + shadowOf((AlertDialog) dialog).getMessage() + " -> tap " + positive.getText());
                positive.performClick();
                // Work posted by the click runs before the next pass looks at the screens.
                shadowOf(Looper.getMainLooper()).idle();
                acted = true;
                continue;
            }
            if (top instanceof com.google.android.gms.ads.AdActivity) {
                System.out.println("User closes the ad");
                // The finished ad is closed on the next pass.
                top.finish();
                acted = true;
            }
        }
    }

    private void close() {
        screens.pop().close();
        ActivityController<? extends Activity> below = screens.peek();
        // A screen underneath that is finishing itself is not resumed.
        if (below != null && !below.get().isFinishing()) {
            below.resume();
            System.out.println("Screen: back to " + below.get().getClass().getSimpleName());
        }
    }

    /** The system's permission dialog covers the activity while the user answers. */
    private void answer(ActivityController<? extends Activity> controller, ShadowActivity.PermissionsRequest request) {
        Activity activity = controller.get();
        controller.pause();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (grant) {
                // Every permission in one request gets the same answer.
                shadowOf(app()).grantPermissions(permission);
            } else {
                shadowOf(app()).denyPermissions(permission);
                // After a denial, Android's next request comes with a rationale.
                shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        System.out.println("Permission request " + request.requestCode + ": " + (grant ? "granted" : "denied"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // A screen that finished in its result callback is not resumed.
        if (!activity.isFinishing())
            controller.resume();
    }
}
