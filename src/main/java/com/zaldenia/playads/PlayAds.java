/*
 * Static entry point for the ad SDK. Each public call except setOEMId first checks that it runs on
 * the main thread. Caching and showing also check that init has run, then forward to
 * PlayAdsWorker. The only shared state is lastAppId, which records whether init happened and skips
 * repeated init for the same app id, so init must come before cache or show.
 */
package com.zaldenia.playads;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.zaldenia.playads.api.PlayAdsListener;
import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.delegate.PlayAdsWorker;
import com.zaldenia.playads.http.Headers;

public class PlayAds {

	/**
	 * Holds -1 until init runs with another id. checkInited treats -1 as not initialized, so init
	 * with appId -1 matches this value, is skipped, and leaves the SDK uninitialized.
	 */
	private static int lastAppId = -1;

	public static void init(Context context, int appId, String token) {
		checkThread();
		log("2.6.0");
		if (appId != lastAppId) {
			PlayAdsWorker.init(context, appId, token);
			lastAppId = appId;
		} else {
			log("Same id, skipping init.");
		}
	}

	public static void setOEMId(String oemId) {
		Headers.setOEMId(oemId);
	}

	public static void addListener(PlayAdsListener listener) {
		checkThread();
		PlayAdsWorker.addListener(listener);
	}

	public static void removeListener(PlayAdsListener listener) {
		checkThread();
		PlayAdsWorker.removeListener(listener);
	}

	public static void cache() {
		checkThread();
		checkInited();
		PlayAdsWorker.cacheRandom();
	}

	public static void cache(PlayAdsType type) {
		checkThread();
		checkInited();
		PlayAdsWorker.cache(type);
	}

	public static void show(Activity activity) {
		checkThread();
		checkInited();
		PlayAdsWorker.showRandom(activity);
	}

	public static void show(Activity activity, PlayAdsType type) {
		checkThread();
		checkInited();
		PlayAdsWorker.show(activity, type);
	}

	private static void checkThread() {
		boolean isUIThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (!isUIThread) {
			throw new RuntimeException("Has to be called on the main thread.");
		}
	}

	private static void checkInited() {
		if (lastAppId == -1) {
			throw new IllegalStateException("PlayAds.init(...) has to be called first.");
		}
	}

	private static void log(String msg) {
		Log.i("PlayAds", msg);
	}

}
