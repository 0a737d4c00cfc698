/*
 * Static checks on the active network reported by the system ConnectivityManager: whether one is
 * connected, and whether it is a mobile network.
 */
package com.zaldenia.playads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

	public static boolean isOnline(Context ctx) {
		NetworkInfo netInfo = getNetInfo(ctx);
		// A null NetworkInfo means there is no active network, which counts as offline.
		return (netInfo != null && netInfo.isConnected());
	}

	public static boolean isMobile(Context ctx) {
		NetworkInfo netInfo = getNetInfo(ctx);
		// Checks only the network type, not whether it is connected.
		return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	private static NetworkInfo getNetInfo(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	private ConnectivityUtil() {
	}
}
