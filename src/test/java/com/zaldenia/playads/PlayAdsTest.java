package com.zaldenia.playads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;
import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.api.unity.UnityAPI;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.task.LoadSettingsTask;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.concurrent.task.AsyncTaskResultListener;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Init, cache and show with their callbacks, the installed-apps submit and the impression
 * confirmation, and the rules that the screens rest on.
 */
public class PlayAdsTest extends PromoTest {

    /**
     * Renders each Unity message as method(argument), from indexes 1 and 2.
     */
    private List<String> unity() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            out.add(m[1] + "(" + m[2] + ")");
        }
        return out;
    }

    @Test
    public void unityInitCacheShowTapCloseAndError() throws Exception {
        // The test server knows app id 42; id 99 below is refused with HTTP 401.
        UnityAPI.init("42", "s3cret");
        UnityAPI.version();
        UnityAPI.cache("Smart", "");
        // Show reports ready once more before shown, hence two ready callbacks in the list below.
        await(() -> unity().contains("InterstitialReadyCallback(LIGHT_WEIGHT)"));
        UnityAPI.show("Smart", "");
        PlayAdsActivity act = awaitScreen();
        view(act, "view_image").performClick();
        view(act, "btn_close").performClick();
        assertTrue(act.isFinishing());
        assertEquals("[SDKReadyCallback(App id: 42.), PlayAdsVersionCallback(2.6.0), "
                + "InterstitialReadyCallback(LIGHT_WEIGHT), InterstitialReadyCallback(LIGHT_WEIGHT), "
                + "InterstitialShownCallback(LIGHT_WEIGHT), "
                + "InterstitialClickedCallback(PlayAdsPromo [type=LIGHT_WEIGHT, id=101, name=Pony Stable]), "
                + "InterstitialClosedCallback(LIGHT_WEIGHT)]", unity().toString());

        UnityPlayer.messages.clear();
        UnityAPI.init("99", "s3cret");
        UnityAPI.show("Any", "");
        await(() -> unity().size() == 2);
        assertTrue(unity().get(1), unity().get(1).startsWith("InterstitialFailedCallback(HTTP 401: "));
        assertTrue(unity().get(1), unity().get(1).contains("Unknown app id 99."));
    }

    @Test
    public void randomTypesRotateSkippingDisabledOnes() throws Exception {
        // Memory is missing from ad_formats, so the wifi rotation gives GAME_LIST, LIGHT_WEIGHT,
        // GAME_LIST.
        server.settings.put("random_ad_formats", new JSONArray("[memory, games_list, lightweight]"));
        server.settings.put("ad_formats", new JSONArray("[games_list, lightweight]"));
        init();
        for (int i = 1; i <= 3; i++) {
            PlayAds.cache();
            int n = i;
            await(() -> events.size() == n);
        }
        // On mobile data the other list is used: [lightweight, games_list].
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        PlayAds.cache();
        await(() -> events.size() == 4);
        assertEquals("[cached GAME_LIST, cached LIGHT_WEIGHT, cached GAME_LIST, cached LIGHT_WEIGHT]", events.toString());
        // A show takes the type cached for it once, then the next ones.
        for (String type : new String[] {"LIGHT_WEIGHT", "GAME_LIST", "LIGHT_WEIGHT"}) {
            PlayAds.show(game);
            assertEquals(type, awaitScreen().getIntent().getSerializableExtra("type").toString());
        }
    }

    @Test
    public void aFailedRandomShowIsNotPickedAgain() throws Exception {
        server.settings.put("random_ad_formats", new JSONArray("[memory, lightweight]"));
        // Three promos left, one too few for memory; the next random show passes memory by.
        server.promotions.remove(0);
        init();
        PlayAds.show(game);
        awaitEvent("error MEMORY_GAME requires at least 4 promos, received 3.");
        PlayAds.show(game);
        assertEquals("LIGHT_WEIGHT", awaitScreen().getIntent().getSerializableExtra("type").toString());
    }

    @Test
    public void disabledTypesAndTooFewPromosReachTheListeners() throws Exception {
        server.settings.put("ad_formats", new JSONArray("[lightweight, slot_machine]"));
        // Neither format is in ad_formats, so on mobile data no random type is left.
        server.settings.put("random_3g_ad_formats", new JSONArray("[memory, cover_flow]"));
        init();
        // First with the settings still to load (the server refuses), then with them loaded.
        PlayAds.cache(PlayAdsType.MEMORY_GAME);
        // The two refusals have different texts depending on whether the settings have loaded.
        awaitEvent("error Ad format memory is disabled.");
        PlayAds.show(game, PlayAdsType.MEMORY_GAME);
        awaitEvent("error Type MEMORY_GAME disabled.");
        assertEquals(1, requests("GET /promotions"));

        // Two promos left, one too few for the slot machine.
        server.promotions.remove(0);
        server.promotions.remove(0);
        PlayAds.show(game, PlayAdsType.SLOT_MACHINE);
        awaitEvent("error SLOT_MACHINE requires at least 3 promos, received 2.");
        // On mobile data every random format is disabled.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        PlayAds.cache();
        awaitEvent("error No random type available.");
    }

    @Test
    public void cachedPromosAreShownWithoutRequestAndConfirmed() {
        init();
        PlayAds.cache(PlayAdsType.GAME_LIST);
        awaitEvent("cached GAME_LIST");
        // Caching alone confirms no impression.
        settle();
        assertTrue(server.impressions.isEmpty());
        PlayAds.show(game, PlayAdsType.GAME_LIST);
        awaitScreen();
        assertEquals(1, requests("GET /promotions"));
        // The cached GAME_LIST is shown without a new GET, and its 6 impressions go in one
        // confirm.
        await(() -> server.impressions.size() == 6);
        assertEquals(1, requests("POST /promotions/confirm"));

        // Shown at once: the server counts the impression, nothing is confirmed.
        PlayAds.show(game, PlayAdsType.LIGHT_WEIGHT);
        awaitScreen();
        // Promo 101 counted twice: once in the GAME_LIST confirm, once by the direct show.
        assertEquals(2, (int) server.impressions.get(101));
        settle();
        assertEquals(1, requests("POST /promotions/confirm"));
        // A show reports cached again for the type it takes.
        assertEquals("[cached GAME_LIST, cached GAME_LIST, shown GAME_LIST, cached LIGHT_WEIGHT, shown LIGHT_WEIGHT]",
                events.toString());
    }

    @Test
    public void settingsAreStoredForHalfAnHourAndClearedByInit() {
        init();
        List<Settings> loaded = new ArrayList<>();
        AsyncTaskResultListener<Settings> l = new AsyncTaskResultListener<Settings>() {
            public void onAsyncTaskSuccess(Settings s) { loaded.add(s); }
            public void onAsyncTaskFailure(Exception e) { throw new AssertionError(e); }
        };
        for (int i = 1; i <= 2; i++) {
            new LoadSettingsTask(game, l).execute();
            int n = i;
            await(() -> loaded.size() == n);
        }
        // The second load within the half hour comes from storage.
        assertEquals(1, requests("GET /settings"));
        assertEquals(loaded.get(0), loaded.get(1));
        // Half an hour later (as stored: the clock is the real one).
        game.getSharedPreferences("zaldenia_sdk.prefs", 0).edit()
                .putLong("settins_updated", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        new LoadSettingsTask(game, l).execute();
        await(() -> loaded.size() == 3);
        assertEquals(2, requests("GET /settings"));
        // Switching app and back clears the stored settings, so the next load asks the server
        // again.
        PlayAds.init(game, 43, "other");
        PlayAds.init(game, 42, "s3cret");
        new LoadSettingsTask(game, l).execute();
        await(() -> loaded.size() == 4);
        assertEquals(3, requests("GET /settings"));
    }

    @Test
    public void installedAppsAreSubmittedAsTheSettingsAsk() throws Exception {
        String submit = "POST /users/installed_apps";
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        init();
        PlayAds.cache(PlayAdsType.LIGHT_WEIGHT);
        awaitEvent("cached LIGHT_WEIGHT");
        settle();
        assertEquals(0, requests(submit)); // wlan_only
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Settings to load again: the random path runs the settings listener twice, one submit still.
        PlayAds.init(game, 43, "other");
        init();
        PlayAds.cache();
        await(() -> requests(submit) == 1);
        settle();
        assertEquals(1, requests(submit));
        // The submit carries this app's own package name.
        assertTrue(server.installedApps.toString().contains(
                "\"app_id\":\"" + RuntimeEnvironment.getApplication().getPackageName() + "\""));
        // The same list within the 7 days is not sent again.
        PlayAds.cache(PlayAdsType.LIGHT_WEIGHT);
        settle();
        assertEquals(1, requests(submit));

        // Any connection and 0 days: mobile data is accepted and the same list is sent again.
        server.settings.put("app_list_submit", "any_connection").put("app_submit_frequency_days", 0);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        PlayAds.init(game, 43, "other");
        init();
        PlayAds.cache(PlayAdsType.LIGHT_WEIGHT);
        await(() -> requests(submit) == 2);

        // Disabled: no submit even on wifi.
        server.settings.put("app_list_submit", "disabled");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        PlayAds.init(game, 43, "other");
        init();
        PlayAds.cache(PlayAdsType.LIGHT_WEIGHT);
        settle();
        assertEquals(2, requests(submit));
    }
}
