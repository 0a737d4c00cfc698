package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zaldenia.playads.PlayAdsActivity;
import com.zaldenia.playads.api.unity.UnityAPI;
import com.zaldenia.playads.http.HttpClient;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

import promoserver.PromoServer;

/**
 * The promo-ads part of the start command: plays the game scripts' part through UnityAPI against
 * the promo server stand-in. The random ("Smart") type goes round the seven screens in the order
 * of the settings; the user taps the promo on the first, opens the gift on the gift screen and
 * goes back from the others. Each Unity message is printed.
 */
public class PlayAdsExample {

    public static void run(Device device) {
        PromoServer server;
        try {
            server = PromoServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        HttpClient.setCustomBaseUrl(server.url());
        // Promos need a live Unity activity, so one is started when there is none.
        if (UnityPlayer.currentActivity == null || UnityPlayer.currentActivity.isFinishing()) {
            device.launch(new Intent(device.app(), UnityPlayerActivity.class));
        }

        System.out.println("== On Wi-Fi, the game initialises the promo SDK, caches a promo and shows promos");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The promo SDK is given an active Wi-Fi connection.
        shadowOf(device.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        UnityAPI.init("42", "s3cret");
        UnityAPI.version();
        UnityAPI.cache("Smart", "");
        // Showing waits until the cached promo has been reported ready.
        waitFor(device, () -> lastUnityMessage().equals("InterstitialReadyCallback"));
        // One round for each of the seven screens in the Smart rotation.
        for (int i = 0; i < 7; i++) {
            UnityAPI.show("Smart", "");
            waitFor(device, () -> promoOnTop(device));
            device.run(1000);
            Activity promo = device.top();
            if (i == 0) {
                System.out.println("User taps the promo");
                view(promo, "view_image").performClick();
                device.run(200);
                System.out.println("User closes the promo");
                view(promo, "btn_close").performClick();
            } else if (i == 1) {
                System.out.println("User opens the gift");
                view(promo, "presents_background").performClick();
                // The gift opens a new promo screen, which must differ from the one just tapped.
                waitFor(device, () -> promoOnTop(device) && device.top() != promo);
                device.run(1000);
                System.out.println("User goes back");
                device.top().onBackPressed();
            } else {
                System.out.println("User goes back");
                promo.onBackPressed();
            }
            device.run(500);
        }

        System.out.println("== The game inits with an app id that the server does not know");
        UnityAPI.init("99", "s3cret");
        UnityAPI.show("Smart", "");
        // An app id the server does not know ends in the failed callback.
        waitFor(device, () -> lastUnityMessage().equals("InterstitialFailedCallback"));
        device.run(1000);
        server.stop();
    }

    /** A promo screen, not the loading one, is in front. */
    private static boolean promoOnTop(Device device) {
        Activity top = device.top();
        // The loading screen is the same activity started with loading_mode set.
        return top instanceof PlayAdsActivity && !top.isFinishing()
                && !top.getIntent().getBooleanExtra("loading_mode", false);
    }

    private static String lastUnityMessage() {
        // An empty string before any message lets the callers compare it without a null check.
        return UnityPlayer.messages.isEmpty() ? "" : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1];
    }

    private static View view(Activity act, String name) {
        return act.findViewById(act.getResources().getIdentifier(name, "id", act.getPackageName()));
    }

    /** Runs the device until the condition holds, giving the SDK's threads real time (20 s at most). */
    private static void waitFor(Device device, BooleanSupplier condition) {
        // The SDK works on real threads, so the wait uses wall-clock time as well as looper time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            device.run(100);
            try {
                // The sleep gives those threads time between the looper slices.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            // The 20 s ran out without the condition holding.
            throw new IllegalStateException("The promo SDK did not answer");
        }
    }
}
