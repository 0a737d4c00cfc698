/*
 * Bridges Unity scripts to PlayAds. The public static methods take string arguments, move onto the
 * Unity activity's UI thread because PlayAds rejects other threads, and call the SDK. Results go
 * back through UNITY_LISTENER and notifyOnClosed, which call UnityPlayer.UnitySendMessage on the
 * "PlayAdsSDKInstance" object. UnityPlayer is reached only by reflection, and its class, method
 * and field are looked up once and cached in static fields.
 */
package com.zaldenia.playads.api.unity;

import android.app.Activity;

import com.zaldenia.playads.PlayAds;
import com.zaldenia.playads.api.PlayAdsListener;
import com.zaldenia.playads.api.PlayAdsPromo;
import com.zaldenia.playads.api.PlayAdsType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.droidparts.inner.ReflectionUtils;

public class UnityAPI {

	public static final PlayAdsListener UNITY_LISTENER = new PlayAdsListener() {

		@Override
		public void onCached(PlayAdsType playAdsType) {
			sendUnityCallback("InterstitialReadyCallback", playAdsType.toString());
		}

		@Override
		public void onShown(PlayAdsType playAdsType) {
			sendUnityCallback("InterstitialShownCallback", playAdsType.toString());
		}

		@Override
		public void onTapped(PlayAdsPromo playAdsPromo) {
			sendUnityCallback("InterstitialClickedCallback", playAdsPromo.toString());
		}

		@Override
		public void onError(Exception e) {
			// getMessage can return null, which is then sent as the message.
			sendUnityCallback("InterstitialFailedCallback", e.getMessage());
		}

	};

	public static void init(final String appId, final String appSecret) {
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				// Integer.valueOf throws NumberFormatException on a non-numeric id, on the UI
				// thread. The listener is added only after init.
				PlayAds.init(getUnityActivity(), Integer.valueOf(appId), appSecret);
				PlayAds.addListener(UNITY_LISTENER);
				sendUnityCallback("SDKReadyCallback", String.format("App id: %s.", appId));
			}

		});
	}

	public static void cache(final String typeStr, String u) {
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				// "Smart" selects the random cache; any other name goes through getType.
				if (isRandom(typeStr)) {
					PlayAds.cache();
				} else {
					PlayAds.cache(getType(typeStr));
				}
			}

		});
	}

	public static void show(final String typeStr, String u) {
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				if (isRandom(typeStr)) {
					PlayAds.show(getUnityActivity());
				} else {
					PlayAds.show(getUnityActivity(), getType(typeStr));
				}
			}

		});
	}

	public static void version() {
		runOnUIThread(new Runnable() {

			@Override
			public void run() {
				sendUnityCallback("PlayAdsVersionCallback", "2.6.0");
			}

		});
	}

	public static void notifyOnClosed(PlayAdsType playAdsType) {
		// Unlike the public entry points, this sends directly on the caller's thread.
		sendUnityCallback("InterstitialClosedCallback", playAdsType.toString());
	}

	private static boolean isRandom(String typeName) {
		return "Smart".equals(typeName);
	}

	private static PlayAdsType getType(String typeName) {
		return PlayAdsType.LIGHT_WEIGHT;
	}

	private static void runOnUIThread(Runnable runnable) {
		getUnityActivity().runOnUiThread(runnable);
	}

	private static Activity getUnityActivity() {
		if (currentActivity == null) {
			try {
				currentActivity = getUnityPlayerClass().getField("currentActivity");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		try {
			// currentActivity is a static field, so get takes a null instance. Reflection failures
			// are rethrown unchecked.
			return (Activity) currentActivity.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void sendUnityCallback(String method, String msg) {
		if (UnitySendMessage == null) {
			try {
				UnitySendMessage = getUnityPlayerClass().getMethod("UnitySendMessage", String.class, String.class,
						String.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		try {
			// The method is static, so the receiver is null. The arguments are the target object
			// name, the callback method name and the message.
			UnitySendMessage.invoke(null, "PlayAdsSDKInstance", method, msg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	private static Class getUnityPlayerClass() {
		if (UnityPlayer == null) {
			// Looked up by name on first use and cached for later calls.
			UnityPlayer = ReflectionUtils.classForName("com.unity3d.player.UnityPlayer");
		}
		return UnityPlayer;
	}

	private static Class UnityPlayer;
	private static Method UnitySendMessage;
	private static Field currentActivity;

}
