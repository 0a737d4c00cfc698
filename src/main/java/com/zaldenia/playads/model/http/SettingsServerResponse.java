/*
 * Adds the settings carried under the "response" key to the status envelope. The status is parsed
 * first, and a missing or malformed response object throws JSONException.
 */
package com.zaldenia.playads.model.http;

import com.zaldenia.playads.model.settings.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsServerResponse extends ServerResponse {
	private static final long serialVersionUID = 1L;

	public final Settings settings;

	public SettingsServerResponse(JSONObject json) throws JSONException {
		super(json);
		this.settings = new Settings(json.getJSONObject(RESPONSE));
	}
}
