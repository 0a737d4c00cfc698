/*
 * Parses the settings' colour values. Each is a required string in the JSON, converted to an ARGB
 * int by Color.parseColor. A missing key throws JSONException, and a string that parseColor
 * rejects throws IllegalArgumentException. Either exception aborts building the whole Colors
 * object.
 */
package com.zaldenia.playads.model.settings;

import android.graphics.Color;

import com.zaldenia.playads.model.JSONModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class Colors extends JSONModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Re-exposes the platform's fully transparent colour value next to the parsed ones.
	 */
	public static final int TRANSPARENT = Color.TRANSPARENT;
	public final int downloadButton;
	public final int downloadButtonList;
	public final int gamesListPriceLabelText;
	public final int gamesListPriceLabelBackground;

	public final int gamesListHeaderBarStart;
	public final int gamesListHeaderBarEnd;

	public final int slotMachineButtonColor;
	public final int slotMachineBackgroundColor;
	public final int slotMachineTextColor;
	
	Colors(JSONObject json) throws JSONException {
		super(json);
		this.downloadButton = getColor(json, "download_button");
		this.downloadButtonList = getColor(json, "download_button_list");
		this.gamesListPriceLabelText = getColor(json,
				"games_list_price_label_text");
		this.gamesListPriceLabelBackground = getColor(json,
				"games_list_price_label_background");

		this.gamesListHeaderBarStart = getColor(json,
				"games_list_header_bar_start");
		this.gamesListHeaderBarEnd = getColor(json, "games_list_header_bar_end");

		this.slotMachineButtonColor = getColor(json, "slotmachine_button_color");
		this.slotMachineBackgroundColor = getColor(json, "slotmachine_background_color");
		this.slotMachineTextColor = getColor(json, "slotmachine_text_color");
	}

	private static int getColor(JSONObject json, String key)
			throws JSONException {
		// Accepts forms such as "#RRGGBB" or "#AARRGGBB". For example, "#FF0000" gives opaque red,
		// 0xFFFF0000.
		return Color.parseColor(json.getString(key));
	}

}
