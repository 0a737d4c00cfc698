package com.zaldenia.playads.model.settings;

import com.zaldenia.playads.model.JSONModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings from the server. Every key is required; the format lists hold ad_format
 * names (see SettingsUtil).
 */
public final class Settings extends JSONModel {
	private static final long serialVersionUID = 1L;
	public final Colors colors;
	public final Strings strings;
	public final Assets assets;
	public final List<String> adFormats;
	public final List<String> randomAdFormats;
	public final List<String> random3GAdFormats;
	public final SubmitSpec appListSubmit;
	public final int appSubmitFrequencyDays;

	/**
	 * A missing or mistyped key throws JSONException, so no partial Settings is ever built.
	 */
	public Settings(JSONObject json) throws JSONException {
		super(json);
		this.colors = new Colors(json.getJSONObject("colors"));
		this.strings = new Strings(json.getJSONObject("strings"));
		this.assets = new Assets(json.getJSONObject("assets"));
		this.adFormats = getList(json, "ad_formats");
		this.randomAdFormats = getList(json, "random_ad_formats");
		this.random3GAdFormats = getList(json, "random_3g_ad_formats");
		this.appListSubmit = SubmitSpec.fromString(json.getString("app_list_submit"));
		this.appSubmitFrequencyDays = json.getInt("app_submit_frequency_days");
	}

	/**
	 * Keeps the array's order; an empty array gives an empty list.
	 */
	private static List<String> getList(JSONObject json, String key) throws JSONException {
		JSONArray array = json.getJSONArray(key);
		List<String> result = new ArrayList<String>();
		for (int idx = 0; idx < array.length(); idx++) {
			result.add(array.getString(idx));
		}
		return result;
	}
}
