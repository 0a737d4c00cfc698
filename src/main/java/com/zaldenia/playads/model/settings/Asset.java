/*
 * Parses one image asset: a numeric id, a portrait URL from "asset_url" and a landscape URL from
 * "secondary_asset_url", all required. The constructor is package-private, so assets are built
 * only within this package.
 */
package com.zaldenia.playads.model.settings;

import com.zaldenia.playads.model.JSONModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class Asset extends JSONModel {
	private static final long serialVersionUID = 1L;
	public final int id;
	public final String portraitUrl;
	public final String landscapeUrl;

	Asset(JSONObject json) throws JSONException {
		super(json);
		this.id = json.getInt("id");
		this.portraitUrl = json.getString("asset_url");
		this.landscapeUrl = json.getString("secondary_asset_url");
	}
}
