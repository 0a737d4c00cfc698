package com.zaldenia.playads.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Identifiers of the app and the device for the request headers. Each is null when the device does
 * not give it (a missing permission, or no Play Services for the advertising id).
 */
public class IdUtil {

	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}

	public static String getVersionName(Context ctx) {
		// Any failure, such as the package not being found, gives null.
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAndroidId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static String getIMEI(Context ctx) {
		// Without the permission or the telephony service, the exception is caught here and null
		// is returned.
		try {
			return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("MissingPermission")
	public static String getMacAddress(Context ctx) {
		try {
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/** Through Play Services when the app has them; must not run on the main thread. */
	public static String getAdvertisingId(Context ctx) {
		try {
			// Looked up by name, so the app needs no Play Services at build time. If the class is
			// absent, the result is null.
			Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			// This is a static method, hence null as the target.
			Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, ctx);
			return (String) info.getClass().getMethod("getId").invoke(info);
		} catch (Exception e) {
			return null;
		}
	}

	private IdUtil() {
	}
}
