package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import start.Device;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    Device device = new Device();
    List<String> heard = new ArrayList<>();

    @Before
    public void freshProcess() {
        // Static ad state and recorded Unity messages would otherwise leak from one test into the
        // next.
        WebelinxAdManager.instance = null;
        WebelinxAdManager.inApp = false;
        MobileAds.fill = true;
        UnityPlayer.messages.clear();
    }

    Intent launch() {
        return new Intent(device.app(), LoadActivity.class).putExtra("level", 7);
    }

    void assertInUnityWithExtras() {
        assertTrue(device.top() instanceof UnityPlayerActivity);
        assertEquals(7, device.top().getIntent().getIntExtra("level", 0));
    }

    /** The splash shows its loading view, shows the loaded start ad, then opens Unity with the extras. */
    @Test
    public void startShowsStartAdThenUnity() {
        LoadActivity splash = device.launch(launch());
        assertEquals(View.VISIBLE, splash.loadingLayout.getVisibility());
        // At 5900 ms only the splash is open; by 8900 ms the start ad has come and gone and Unity
        // is up.
        device.run(5900);
        assertEquals(List.of("LoadActivity"), device.opened);
        device.run(3000);
        assertEquals(View.INVISIBLE, splash.loadingLayout.getVisibility());
        assertEquals(List.of("LoadActivity", "AdActivity", "UnityPlayerActivity"), device.opened);
        assertInUnityWithExtras();
    }

    @Test
    public void startWithoutLoadedStartAdGoesToUnity() {
        // Without fill no start ad loads, and the timer alone opens Unity by 6500 ms.
        MobileAds.fill = false;
        device.launch(launch());
        device.run(6500);
        assertInUnityWithExtras();
    }

    /** A denied permission is asked again with a rationale, and Unity opens after the answer either way. */
    @Test
    public void deniedPermissionIsAskedAgainWithRationaleThenUnity() {
        MobileAds.fill = false;
        // The permission request is answered with a denial.
        device.grant = false;
        device.launch(launch());
        device.run(6500);
        assertInUnityWithExtras();
        // The rationale dialog was shown, and the permission stays denied even though Unity
        // opened.
        assertEquals(device.app().getString(R.string.permission_have_to),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(PackageManager.PERMISSION_DENIED, device.app().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /** Brought to front, the splash goes to Unity without the start ad. */
    @Test
    public void broughtToFrontSkipsStartAd() {
        device.launch(launch());
        device.run(9000);
        // The second launch adds only the splash and Unity to the opened list, with no AdActivity
        // between.
        device.launch(launch().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        device.run(6500);
        assertInUnityWithExtras();
        assertEquals(List.of("LoadActivity", "AdActivity", "UnityPlayerActivity", "LoadActivity", "UnityPlayerActivity"),
                device.opened);
    }

    @Test
    public void timerWaitsWhileThePermissionDialogIsUp() {
        MobileAds.fill = false;
        // Built outside Device, so the main looper is advanced by hand below.
        ActivityController<LoadActivity> controller = Robolectric.buildActivity(LoadActivity.class, launch()).setup();
        LoadActivity splash = controller.get();
        // The system's permission dialog covers the splash and is not answered yet: the timer only marks that it ran.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertFalse(splash.isFinishing());
        // askForAd marks that the timer fired while paused.
        assertTrue(splash.askForAd);
        // Resuming after the answer retries on the shorter timer.
        shadowOf(device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Code 200 does not open Unity (see onlyRequestCodeZeroOpensUnity); the resume does, after
        // 2100 ms rather than 6500.
        splash.onRequestPermissionsResult(200, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pausedSplashFinishesInsteadOfOpeningUnity() {
        LoadActivity splash = device.launch(launch());
        // A splash that lost the foreground finishes when its timer fires, and starts nothing.
        splash.onPause();
        device.run(6500);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backPressedClosesTheSplashForGood() {
        LoadActivity splash = device.launch(launch());
        splash.onBackPressed();
        assertTrue(splash.calledFinish);
        // Even after the timer's time has passed, no screen is left.
        device.run(6500);
        assertTrue(device.screens.isEmpty());
    }

    @Test
    public void onlyRequestCodeZeroOpensUnity() {
        LoadActivity splash = device.launch(launch());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Code 200 is ignored even when granted. Code 0 opens Unity and finishes the splash even
        // when denied (-1).
        splash.onRequestPermissionsResult(200, storage, new int[] {0});
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.onRequestPermissionsResult(0, storage, new int[] {-1});
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Records each listener call as "event adName".
     */
    WebelinxAdManager.InterstitialAdListener recorder() {
        return new WebelinxAdManager.InterstitialAdListener() {
            public void onInterstitialLoaded(String ad_name) { heard.add("loaded " + ad_name); }
            public void onInterstitialShow(String ad_name) { heard.add("show " + ad_name); }
            public void onInterstitialClose(String ad_name) { heard.add("close " + ad_name); }
        };
    }

    Activity game() {
        return device.launch(new Intent(device.app(), UnityPlayerActivity.class));
    }

    /** The game's interstitial, back-to-app ad and banner, with their listener calls and Unity messages. */
    @Test
    public void gameAdsReachListenersAndUnity() {
        // This constructor loads the interstitial and the back-to-app ad at once; within 300 ms
        // both are ready.
        WebelinxAdManager ads = new WebelinxAdManager(device.app());
        ads.setInterstitialAdListener(recorder());
        Activity game = game();
        device.run(300);
        assertTrue(ads.isAdReady("any") && ads.isBackToAppLoaded);
        assertTrue(ads.showAd(game));
        device.run(300);
        assertEquals(List.of("UnityPlayerActivity", "AdActivity"), device.opened);
        // Closing the interstitial starts its reload, hence the last "loaded".
        assertEquals(List.of("loaded placeholder-interstitial", "loaded placeholder-back-to-app",
                "show placeholder-interstitial", "close placeholder-interstitial",
                "loaded placeholder-interstitial"), heard);
        // Index 1 of a Unity message is the method name.
        assertEquals("TakeoverDisplayed", UnityPlayer.messages.get(0)[1]);
        assertEquals("SetAdblock", UnityPlayer.messages.get(1)[1]);

        heard.clear();
        assertTrue(ads.showBackToAppAd(game));
        device.run(300);
        assertEquals(List.of("show placeholder-back-to-app", "close placeholder-back-to-app",
                "loaded placeholder-back-to-app"), heard);

        boolean[] clicked = {false};
        ads.setBannerAdListener(new WebelinxAdManager.BannerAdListener() {
            public void onBannerLoaded() { }
            public void onBannerClicked() { clicked[0] = true; }
            public void onBannerFailedToLoad() { }
        });
        View banner = ads.getBanner(game);
        device.run(100);
        banner.performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void adsAreRefusedOutOfTheAppOrWhenNothingIsLoaded() {
        Activity game = game();
        // With false, nothing is preloaded, but a start ad is loaded (ready by 300 ms below).
        WebelinxAdManager ads = new WebelinxAdManager(device.app(), false);
        ads.setInterstitialAdListener(recorder());
        assertFalse(ads.showStartAd(game));
        assertFalse(ads.showAd(game)); // starts the interstitial load
        assertFalse(ads.showBackToAppAd(game)); // starts the back-to-app load
        device.run(300);
        assertTrue(ads.isAppOpenAdReady() && ads.isInterstitialLoaded && ads.isBackToAppLoaded);
        heard.clear();
        // With inApp false every show is refused, loaded or not.
        WebelinxAdManager.inApp = false;
        assertFalse(ads.showStartAd(game) || ads.showAd(game) || ads.showBackToAppAd(game));
        WebelinxAdManager.inApp = true;
        assertTrue(ads.showStartAd(game));
        device.run(300);
        // The refused back-to-app show above started a load that answers meanwhile.
        assertEquals(List.of("show ", "loaded placeholder-back-to-app", "close "), heard);
        assertFalse(ads.isAppOpenAdReady()); // a shown app open ad is not shown again
    }

    /** A closed ad is spent: it is not offered again before its reload answers. */
    @Test
    public void closedAdsAreNotOfferedBeforeTheirReload() {
        WebelinxAdManager ads = new WebelinxAdManager(device.app());
        Activity game = game();
        device.run(300);
        assertTrue(ads.showAd(game));
        // A reload answers within the next 100 ms step after its close, as the checks below show.
        device.run(100); // the user closes the ad; its reload has not answered yet
        assertFalse(ads.isAdReady("any") || ads.showAd(game));
        assertTrue(ads.showBackToAppAd(game));
        device.run(100);
        assertFalse(ads.showBackToAppAd(game));
        device.run(100);
        assertTrue(ads.isAdReady("any") && ads.showBackToAppAd(game));
    }

    /** A show that fails (the game asks again while the ad is up) reports a close and loads another ad. */
    @Test
    public void failedShowsReportACloseAndReload() {
        WebelinxAdManager ads = new WebelinxAdManager(device.app());
        ads.setInterstitialAdListener(recorder());
        Activity game = game();
        device.run(300);
        heard.clear();
        assertTrue(ads.showAd(game));
        // Fails while the first ad is up, so two closes follow one show.
        ads.showAd(game);
        device.run(100);
        assertEquals(List.of("show placeholder-interstitial", "close placeholder-interstitial",
                "loaded placeholder-interstitial", "close placeholder-interstitial"), heard);
        // Lets pending answers land before heard is cleared.
        device.run(100);
        heard.clear();
        assertTrue(ads.showBackToAppAd(game));
        ads.showBackToAppAd(game);
        device.run(100);
        assertEquals(List.of("show placeholder-back-to-app", "close placeholder-back-to-app",
                "loaded placeholder-back-to-app", "close placeholder-back-to-app"), heard);
    }

    @Test
    public void failedStartAdLoadReportsAClose() {
        // No fill, so the start ad load fails and is reported as a close with an empty name.
        MobileAds.fill = false;
        WebelinxAdManager ads = new WebelinxAdManager(device.app(), false);
        ads.setInterstitialAdListener(recorder());
        device.run(100);
        assertEquals(List.of("close "), heard);
        // Nothing is loaded, so this show reports one more close.
        ads.showAppOpenAd(game());
        assertEquals(List.of("close ", "close "), heard);
    }

    /** The current receiver reads and logs the alarm's extras and posts nothing; missing extras end in a toast. */
    @Test
    public void alarmIsReadAndLogged() {
        Context app = device.app();
        new AlarmReceiver().onReceive(app, new Intent().putExtra("alarm_message", "Your salon is open").putExtra("idNotification", 3));
        // The current receiver posts no notification and shows no toast for a complete intent.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(ShadowToast.getLatestToast());
        // Without extras, the receiver ends in the toast below.
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals("There was an error somewhere, but we still received an alarm", ShadowToast.getTextOfLatestToast());
    }
}
