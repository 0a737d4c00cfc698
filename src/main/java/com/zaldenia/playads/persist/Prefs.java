/*
 * Keeps small SDK state in a preferences file: when settings were last refreshed, a random app
 * token created on first read, and the time and hash of the last app list submit. Timestamps are
 * milliseconds from System.currentTimeMillis.
 */
package com.zaldenia.playads.persist;

import android.content.Context;
import android.util.Pair;

import java.util.UUID;

import org.droidparts.persist.AbstractPrefsManager;

public class Prefs extends AbstractPrefsManager {

	private static final int VER = 1;
	private static final String FILE = "zaldenia_sdk.prefs";
	private static final String SETTINGS_UPDATED = "settins_updated";

	private static final String APP_TOKEN = "app_token";
	private static final String APP_LIST_SUBMITTED = "app_list_submitted";
	private static final String APP_LIST_HASH = "app_list_hash";

	/**
	 * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000.
	 */
	private final int THRESHOLD = 30 * 60 * 1000;

	public Prefs(Context context) {
		super(context, FILE, VER);
	}

	public void setSettingsUpdated() {
		saveLong(SETTINGS_UPDATED, System.currentTimeMillis());
	}

	public boolean areSettingsObsolete() {
		// With no stored time, lastUpdate is -1, so the difference far exceeds THRESHOLD and
		// settings count as obsolete.
		long lastUpdate = getPreferences().getLong(SETTINGS_UPDATED, -1);
		return System.currentTimeMillis() - lastUpdate > THRESHOLD;
	}

	public void resetAppToken() {
		saveString(APP_TOKEN, null);
	}

	public UUID getAppToken() {
		String uuid = getPreferences().getString(APP_TOKEN, null);

		// A missing token is generated once and saved, so later reads return the same UUID.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			saveString(APP_TOKEN, uuid);
		}

		return UUID.fromString(uuid);
	}

	public void setLastAppListSubmitInfo(long timestamp, String hash) {
		saveLong(APP_LIST_SUBMITTED, timestamp);
		saveString(APP_LIST_HASH, hash);
	}

	public Pair<Long, String> getLastAppListSubmitInfo() {
		long ts = getPreferences().getLong(APP_LIST_SUBMITTED, -1);
		String hash = getPreferences().getString(APP_LIST_HASH, null);

		// A missing timestamp (-1) returns null rather than a pair, even if a hash is stored.
		return (ts != -1) ? Pair.create(ts, hash) : null;
	}

}
