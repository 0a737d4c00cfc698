package com.zaldenia.playads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zaldenia.playads.api.PlayAdsListener;
import com.zaldenia.playads.api.PlayAdsPromo;
import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.delegate.PlayAdsWorker;
import com.zaldenia.playads.http.HttpClient;
import com.zaldenia.playads.persist.InMem;
import com.zaldenia.playads.util.SettingsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import promoserver.PromoServer;

/** The game's side for the promo tests: the promo server stand-in, the Unity activity, a listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class PromoTest {
    /**
     * Filled by start() in setUp; every test gets its own server, stopped in tearDown.
     */
    protected PromoServer server;
    protected Activity game;
    protected final List<String> events = new ArrayList<>();
    protected final List<ActivityController<PlayAdsActivity>> screens = new ArrayList<>();
    /**
     * Events are recorded as plain strings, e.g. "tapped GAME_LIST 103", so tests can compare them
     * with equals or startsWith.
     */
    protected final PlayAdsListener listener = new PlayAdsListener() {
        public void onCached(PlayAdsType type) { events.add("cached " + type); }
        public void onShown(PlayAdsType type) { events.add("shown " + type); }
        public void onTapped(PlayAdsPromo promo) { events.add("tapped " + promo.getType() + " " + promo.getId()); }
        public void onError(Exception e) { events.add("error " + e.getMessage()); }
    };

    @Before
    public void setUp() throws Exception {
        // The SDK keeps its state in statics, which outlive a Robolectric test.
        for (Class<?> c : new Class<?>[] {PlayAdsWorker.class, InMem.class}) {
            // Only non-final statics are reset: boolean to false, int to 0, anything else to null.
            // A static of another primitive type, such as long, would make f.set throw
            // IllegalArgumentException.
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == int.class ? 0 : null);
                }
            }
        }
        // These classes are outside the loop above, so these fields are set to -1 one by one.
        setStatic(PlayAds.class, "lastAppId", -1);
        setStatic(SettingsUtil.class, "mShownFormatIndex", -1);
        setStatic(SettingsUtil.class, "mShown3GFormatIndex", -1);
        // Messages sent to Unity in an earlier test would otherwise still be in the list.
        UnityPlayer.messages.clear();
        server = PromoServer.start();
        // Must follow PromoServer.start(), since the URL belongs to the running server.
        HttpClient.setCustomBaseUrl(server.url());
        // Set before the activity and init() run, so the SDK sees a connected Wi-Fi network from
        // the start.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        game = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    @After
    public void tearDown() {
        // Every screen opened through awaitScreen is taken through pause, stop and destroy, in
        // that order.
        for (ActivityController<PlayAdsActivity> c : screens) {
            c.pause().stop().destroy();
        }
        server.stop();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void init() {
        PlayAds.init(game, 42, "s3cret");
        PlayAds.addListener(listener);
    }

    /** Gives up the main looper and the SDK's threads a while, to see that something does not happen. */
    protected static void settle() {
        // 40 rounds, each one looper pass plus a 5 ms sleep, give at least about 200 ms of real
        // time.
        for (int i = 0; i < 40; i++) {
            await(() -> true);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected int requests(String request) {
        // frequency counts exact matches only, so the whole request string must match.
        synchronized (server.requests) { // the server's threads add to it meanwhile
            return java.util.Collections.frequency(server.requests, request);
        }
    }

    protected void setNetwork(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs the main looper (and waits for the SDK's threads) until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // Counted in steps: Robolectric's clock stands still while the looper idles.
        for (int step = 0; ; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // 2000 steps of 5 ms each give up after about 10 s of real time.
            if (step == 2000) {
                fail("Timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        // Unlike await, this moves Robolectric's clock forward and runs the main-looper tasks
        // posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void awaitEvent(String event) {
        await(() -> events.contains(event));
    }

    /** Opens the next promo screen that the SDK starts (the loading screen left aside), as Android would. */
    protected PlayAdsActivity awaitScreen() {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        await(() -> {
            Intent i;
            // Started intents without a "type" extra are taken off the queue and dropped, not put
            // back.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.hasExtra("type")) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        ActivityController<PlayAdsActivity> c = Robolectric.buildActivity(PlayAdsActivity.class, next[0]).setup();
        screens.add(c);
        return c.get();
    }

    /** Shows the promo screen of this type, as the game would. */
    protected PlayAdsActivity show(PlayAdsType type) {
        init();
        PlayAds.show(game, type);
        return awaitScreen();
    }

    protected static <T extends View> T view(Activity act, String name) {
        return act.findViewById(act.getResources().getIdentifier(name, "id", act.getPackageName()));
    }

    /** A tap has been reported and the promo's store page opened; gives the promo's id. */
    protected int assertStoreOpened(PlayAdsType type) {
        // Takes the next started activity, so nothing else may start between the tap and this
        // call.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        String prefix = "market://details?id=com.example.game";
        assertTrue(store.getDataString(), store.getDataString().startsWith(prefix));
        // The id is 100 plus the number after the package prefix: "...com.example.game3" gives
        // 103.
        int id = 100 + Integer.parseInt(store.getDataString().substring(prefix.length()));
        // The tap must be the very last event reported.
        assertEquals("tapped " + type + " " + id, events.get(events.size() - 1));
        return id;
    }
}
