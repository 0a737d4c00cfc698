package com.zaldenia.playads.task;

import android.content.Context;

import com.zaldenia.playads.http.HttpClient;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.persist.KeyValManager;
import com.zaldenia.playads.persist.Prefs;

import org.droidparts.concurrent.task.AsyncTaskResultListener;
import org.json.JSONObject;

/**
 * The stored settings while they are fresh (see Prefs), else the server's, which are stored.
 */
public class LoadSettingsTask extends AbstractServerTask<Settings> {

	public LoadSettingsTask(Context context, AsyncTaskResultListener<Settings> listener) {
		super(context, listener);
	}

	@Override
	protected Settings onExecute() throws Exception {
		Prefs prefs = new Prefs(getContext());
		KeyValManager keyValManager = new KeyValManager(getContext());
		String json = keyValManager.getSettingsJson();
		// Stored settings are used only while fresh. A parse failure here fails the task instead
		// of fetching again.
		if (json != null && !prefs.areSettingsObsolete()) {
			return new Settings(new JSONObject(json));
		}
		Settings settings = checkResponse(new HttpClient(getContext()).getSettingsResponse()).settings;
		// Stored before being marked updated. A failure in between leaves them obsolete, so the
		// next run fetches again.
		keyValManager.setSettingsJson(settings.toString());
		prefs.setSettingsUpdated();
		return settings;
	}
}
