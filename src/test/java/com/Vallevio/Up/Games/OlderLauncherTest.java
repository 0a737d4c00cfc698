package com.Vallevio.Up.Games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.MobileAds;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.unity3d.player.WebelinxAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import start.Device;

@RunWith(RobolectricTestRunner.class)
public class OlderLauncherTest {
    Device device = new Device();

    @Before
    public void freshProcess() {
        // Static state outlives a test, so each test starts as a new process would: no manager
        // instance, and ads that fill.
        WebelinxAdManager.instance = null;
        MobileAds.fill = true;
    }

    /** The 3.0.2 splash shows the current manager's start ad, then opens Unity with the extras. */
    @Test
    public void olderSplashRunsOnTheCurrentAdManager() {
        device.launch(new Intent(device.app(), LoadActivity.class).putExtra("level", 4));
        // 9000 ms leaves room for the splash timer, the start ad and its close.
        device.run(9000);
        assertEquals(List.of("LoadActivity", "AdActivity", "UnityPlayerActivity"), device.opened);
        assertTrue(device.top() instanceof UnityPlayerActivity);
        assertEquals(4, device.top().getIntent().getIntExtra("level", 0));
    }

    /** With storage granted before (any launch after the first), the ad's close goes on to Unity too. */
    @Test
    public void olderSplashWithStorageGrantedReachesUnityAfterItsAd() {
        // Granted ahead, so the splash asks for nothing and goes straight to its ad.
        shadowOf(device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.launch(new Intent(device.app(), LoadActivity.class).putExtra("level", 5));
        device.run(9000);
        assertEquals(List.of("LoadActivity", "AdActivity", "UnityPlayerActivity"), device.opened);
        assertEquals(5, device.top().getIntent().getIntExtra("level", 0));
    }

    /**
     * Unlike the current splash, the older one brought to front still shows an ad before Unity.
     */
    @Test
    public void olderSplashBroughtToFrontShowsTheBackToAppAdThenUnity() {
        shadowOf(device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.launch(new Intent(device.app(), LoadActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        device.run(9000);
        assertEquals(List.of("LoadActivity", "AdActivity", "UnityPlayerActivity"), device.opened);
    }

    /** The older receiver posts the alarm's notification, whose tap opens Unity; a later alarm with the same id replaces it. */
    @Test
    public void alarmPostsNotificationReplacedBySameId() throws Exception {
        Context app = device.app();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        new AlarmReceiver().onReceive(app, new Intent().putExtra("alarm_message", "Come back!").putExtra("idNotification", 5));
        new AlarmReceiver().onReceive(app, new Intent().putExtra("alarm_message", "New styles!").putExtra("idNotification", 5));
        new AlarmReceiver().onReceive(app, new Intent().putExtra("alarm_message", "Daily gift").putExtra("idNotification", 6));
        // Ids 5 and 6 only: the second post for id 5 replaced the first rather than adding one.
        assertEquals(2, notifications.size());
        Notification latest = notifications.getNotification(5);
        assertEquals("New styles!", latest.tickerText);
        assertEquals(R.drawable.ic_launcher, latest.icon);
        assertTrue((latest.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Fires the tap's intent; the older notification opens the native Unity activity.
        latest.contentIntent.send();
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(device.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
