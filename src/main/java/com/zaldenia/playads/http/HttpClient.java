/*
 * REST client for the ad server's SDK endpoints: settings, promotion lists, confirmation tokens
 * and installed-app reports. The constructor copies every header from Headers onto the client, so
 * each request sends the same app and device identity. Each call builds its URL with getUri, sends
 * the request, parses the body as a JSON object, and wraps it in a response model. The base URL is
 * a static setting that applies to every client built afterwards.
 */
package com.zaldenia.playads.http;

import android.content.Context;
import android.net.Uri;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.contract.HttpContract;
import com.zaldenia.playads.model.InstalledApp;
import com.zaldenia.playads.model.http.GameServerResponse;
import com.zaldenia.playads.model.http.ServerResponse;
import com.zaldenia.playads.model.http.SettingsServerResponse;
import com.zaldenia.playads.persist.InMem;
import com.zaldenia.playads.persist.Prefs;
import com.zaldenia.playads.util.SettingsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.droidparts.net.http.HTTPException;
import org.droidparts.net.http.HTTPResponse;
import org.droidparts.net.http.RESTClient2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient extends RESTClient2 implements HttpContract {
    private static String customBaseUrl;

    /**
     * Uses the app id and secret held in InMem and the token stored in Prefs, so those must be set
     * before this constructor is called.
     */
    public HttpClient(Context context) {
        this(context, InMem.appId, InMem.appSecret, new Prefs(context).getAppToken());
    }

    public HttpClient(Context context, int appId, String appSecret, UUID apiToken) {
        // The final argument false is passed to the droidparts client unchanged.
        super(context, getUserAgent("PlayAds Android SDK/2.6.0"), false);
        Map<String, String> headers = Headers.getHeaders(context, appId, appSecret, apiToken);
        // Headers are applied once here, so values that change later, such as screen size after
        // rotation, are not updated for this client.
        for (String key : headers.keySet()) {
            putHeader(key, headers.get(key));
        }
    }

    public SettingsServerResponse getSettingsResponse() throws HTTPException, JSONException {
        HTTPResponse response = get(getUri("/settings"));
        return new SettingsServerResponse(toJson(response));
    }

    public ServerResponse postConfirmationToken(String confirmationToken) throws HTTPException,
            JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("confirmation_token", confirmationToken);
        HTTPResponse response = post(getUri("/promotions/confirm"), params);
        return new ServerResponse(toJson(response));
    }

    public ServerResponse postInstalledApps(List<InstalledApp> installedApps)
            throws HTTPException, JSONException {
        JSONArray jsonApps = new JSONArray();
        for (InstalledApp app : installedApps) {
            JSONObject jsonApp = new JSONObject();
            jsonApp.put("app_id", app.packageName);
            jsonApp.put("app_version", app.versionName);
            // Install and update times are converted from milliseconds to whole seconds, e.g.
            // 1500000000123 becomes 1500000000.
            jsonApp.put("installed_at", app.firstInstallTime / 1000);
            jsonApp.put("last_updated_at", app.lastUpdateTime / 1000);
            jsonApps.put(jsonApp);
        }
        JSONObject data = new JSONObject();
        data.put("apps", jsonApps);
        HTTPResponse response = post(getUri("/users/installed_apps"), data);
        return new ServerResponse(toJson(response));
    }

    public GameServerResponse getGames(PlayAdsType type, boolean showOnly) throws HTTPException,
            JSONException {
        // Promotion parameters go into the query string, since this is a GET request.
        Uri.Builder builder = Uri.parse(getUri("/promotions")).buildUpon();
        Map<String, String> params = HttpClient.getPromotionsParams(type, showOnly);
        for (String paramName : params.keySet()) {
            builder.appendQueryParameter(paramName, params.get(paramName));
        }
        HTTPResponse response = get(builder.build().toString());
        JSONObject json = toJson(response);
        return new GameServerResponse(json);
    }

    /**
     * Maps the SDK display type to the server's promotion format. Scratch and gift screens share
     * "scratch", and any type without a case throws IllegalArgumentException.
     */
    public static Map<String, String> getPromotionsParams(PlayAdsType type, boolean showOnly) {
        String adFormat = SettingsUtil.fromType(type);
        String promoFormat;
        switch (type) {
            case LIGHT_WEIGHT:
                promoFormat = "lightweight";
                break;
            case SCRATCH_SCREEN:
            case GIFT_SCREEN:
                promoFormat = "scratch";
                break;
            case GAME_LIST:
                promoFormat = "games_list";
                break;
            case COVER_FLOW:
                promoFormat = "cover_flow";
                break;
            case SLOT_MACHINE:
                promoFormat = "slot_machine";
                break;
            case MEMORY_GAME:
                promoFormat = "memory";
                break;
            default:
                throw new IllegalArgumentException("wtf?!");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("promotion_format", promoFormat);
        params.put("ad_format", adFormat);
        // Inverted flag: showOnly true sends preload "0", and false sends "1".
        params.put("preload", showOnly ? "0" : "1");
        return params;
    }

    private static JSONObject toJson(HTTPResponse response) throws JSONException {
        // Throws JSONException if the body is not a JSON object, e.g. an array or an HTML error
        // page.
        return new JSONObject(response.body);
    }

    private static String getUri(String path) {
        // Falls back to the built-in server address whenever no custom base URL has been set.
        return ((customBaseUrl == null) ? "https://sdk.adserver.example" : customBaseUrl) + path;
    }

    /**
     * Static, so it changes the host for every later request from any client instance; null
     * restores the default.
     */
    public static void setCustomBaseUrl(String customBaseUrl) {
        HttpClient.customBaseUrl = customBaseUrl;
    }
}
