package start;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.WebelinxAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the manifest's launcher activity under Robolectric with the
 * stand-ins, Device playing Android's and the user's part, then plays the game scripts' part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // One Device serves every scenario here and both examples, so each one starts from the
        // state the one before it left.
        Device device = new Device();

        System.out.println("== Launch from the home screen (the start ad loads and shows)");
        device.launch(launchIntent(device).putExtra("notification", "daily_reward"));
        device.run(10000);

        System.out.println("== The game calls the ad manager");
        Activity game = UnityPlayer.currentActivity;
        WebelinxAdManager ads = WebelinxAdManager.getInstance();
        WebelinxAdManager.inApp = true; // the game marks itself in front once it runs (the splash cleared it on pause)
        ads.setBannerAdListener(new WebelinxAdManager.BannerAdListener() {
            public void onBannerLoaded() { }
            public void onBannerClicked() { System.out.println("Banner clicked"); }
            public void onBannerFailedToLoad() { }
        });
        System.out.println("showAd: " + ads.showAd(game) + " (nothing loaded yet: starts the load)");
        device.run(500);
        System.out.println("showAd: " + ads.showAd(game));
        device.run(500);
        System.out.println("showBackToAppAd: " + ads.showBackToAppAd(UnityPlayer.currentActivity));
        device.run(500);
        AdView banner = ads.getBanner(UnityPlayer.currentActivity);
        ((FrameLayout) UnityPlayer.currentActivity.findViewById(android.R.id.content)).addView(banner);
        device.run(500);
        banner.performClick();

        System.out.println("== Back to the app from the recent apps (no start ad)");
        // This flag is the only thing that sets this launch apart from the first.
        device.launch(launchIntent(device).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        device.run(10000);

        System.out.println("== A new process with no ad fill (the start ad fails to load)");
        // Clearing the static instance lets this launch run without the ad manager left from the
        // earlier ones, as a new process would.
        WebelinxAdManager.instance = null;
        MobileAds.fill = false;
        device.launch(launchIntent(device).putExtra("notification", "comeback"));
        device.run(10000);
        // Fill is set back so the examples below run with ads available.
        MobileAds.fill = true;

        PlayAdsExample.run(device);
        PaymentExample.run(device);
    }

    /**
     * Each launch asks for a new Intent, so the extras and flags added for one launch do not reach
     * the next.
     */
    static Intent launchIntent(Device device) {
        return device.app().getPackageManager().getLaunchIntentForPackage(device.app().getPackageName());
    }
}
