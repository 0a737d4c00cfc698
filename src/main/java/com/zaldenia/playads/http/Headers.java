/*
 * Builds the map of request headers that identify the app, device, locale and SDK to the ad
 * server. Most per-device and per-locale values are looked up on first use and cached in static
 * fields, so later calls in the same process reuse the first answers. getHeaders reads these
 * cached values plus live screen metrics each time, and adds the OEM header only if setOEMId has
 * stored a non-empty value.
 */
package com.zaldenia.playads.http;

import android.content.Context;
import android.os.Build;

import com.zaldenia.playads.util.IdUtil;
import com.zaldenia.playads.util.ScreenUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.droidparts.util.Strings;

public class Headers {
    /**
     * Also sent as the client-name header and reused by HttpClient in its user agent.
     */
    public final static String CLIENT = "PlayAds Android SDK";
    private final static String API_VERSION = "1.6";

    /**
     * Process-wide cache fields. Each stays null until its getter first runs, then holds that
     * value for the life of the process.
     */
    private static String oemId;
    private static String locale;
    private static String language;
    private static String timezone;
    private static String androidId;
    private static String imei;
    private static String macAddress;
    private static String advertisingId;
    private static String packageName;
    private static String versionName;

    public static Map<String, String> getHeaders(Context context, int appId, String appSecret,
                                                 UUID apiToken) {
        HashMap<String, String> headers = new HashMap<String, String>();

        headers.put("X-HitFox-App-Id", String.valueOf(appId));
        headers.put("X-HitFox-Application-Secret", appSecret);
        // The API token is sent only as a SHA-1 hash of its string form, not as the raw UUID.
        headers.put("X-HitFox-Api-Token", Strings.getSHA1(apiToken.toString()));
        headers.put("X-HitFox-Device-Os", "Android");
        headers.put("X-HitFox-Device-Os-Version", Build.VERSION.RELEASE);
        headers.put("X-HitFox-Device-Platform", Build.MODEL);
        // Screen size and density are read on every call rather than cached, so they follow the
        // current orientation.
        int screenWidth = ScreenUtil.getScreenWidth(context);
        int screenHeight = ScreenUtil.getScreenHeight(context);
        headers.put("X-HitFox-Device-Resolution", screenWidth + "," + screenHeight);
        headers.put("X-HitFox-Device-Density", String.valueOf(ScreenUtil.getScreenDensity(context)));
        headers.put("X-HitFox-Api-Client", CLIENT);
        headers.put("X-HitFox-Api-Client-Version", "2.6.0");
        headers.put("X-HitFox-Api-Version", API_VERSION);
        headers.put("X-HitFox-Locale", getLocale());
        headers.put("X-HitFox-Timezone-Offset", getTimezone());
        headers.put("Accept-Language", getLanguage());

        headers.put("X-HitFox-Application-Version", getVersionName(context));
        headers.put("X-HitFox-Application-Id", getPackageName(context));
        headers.put("X-HitFox-Mac-Address", getMacAddress(context));
        headers.put("X-HitFox-Android-Id", getAndroidId(context));
        headers.put("X-HitFox-Unique-Device-Id", getIMEI(context));
        headers.put("X-HitFox-Android-Advertising-Id", getAdvertisingId(context));
        // The OEM header is left out entirely when no id was set or the id is empty.
        if (Strings.isNotEmpty(oemId)) {
            headers.put("X-HitFox-Application-Oem", oemId);
        }
        return headers;
    }

    /**
     * Static, so the value applies to every header map built after this call.
     */
    public static void setOEMId(String oemId) {
        Headers.oemId = oemId;
    }

    private static String getTimezone() {
        if (timezone == null) {
            // Short English display name of the default zone without daylight saving.
            timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
        }
        return timezone;
    }

    private static String getLanguage() {
        if (language == null) {
            // Derived from the cached locale string, e.g. "en_US" gives "en"; because both are
            // cached, a later change of the default locale is not picked up.
            language = getLocale().substring(0, 2);
        }
        return language;
    }

    private static String getLocale() {
        if (locale == null) {
            locale = Locale.getDefault().toString();
        }
        return locale;
    }

    private static String getPackageName(Context context) {
        if (packageName == null) {
            packageName = IdUtil.getPackageName(context);
        }
        return packageName;
    }

    private static String getVersionName(Context context) {
        if (versionName == null) {
            versionName = IdUtil.getVersionName(context);
        }
        return versionName;
    }

    private static String getAndroidId(Context context) {
        if (androidId == null) {
            androidId = IdUtil.getAndroidId(context);
        }
        return androidId;
    }

    private static String getIMEI(Context context) {
        if (imei == null) {
            imei = IdUtil.getIMEI(context);
        }
        return imei;
    }

    private static String getMacAddress(Context context) {
        if (macAddress == null) {
            macAddress = IdUtil.getMacAddress(context);
        }
        return macAddress;
    }

    private static String getAdvertisingId(Context context) {
        if (advertisingId == null) {
            advertisingId = IdUtil.getAdvertisingId(context);
        }
        return advertisingId;
    }

    /**
     * Private constructor: only the static methods are used.
     */
    private Headers() {
    }

}
