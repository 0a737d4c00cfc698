/*
 * Groups the settings' image assets into ten named lists. Each list is parsed from a required JSON
 * array of asset objects under its own key. Parsing stops at the first missing key or malformed
 * element by throwing JSONException. Each list is wrapped as unmodifiable, so the public final
 * fields cannot be changed through them.
 */
package com.zaldenia.playads.model.settings;

import com.zaldenia.playads.model.JSONModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Assets extends JSONModel {
	private static final long serialVersionUID = 1L;
	public final List<Asset> gamesListBackgroundImages;
	public final List<Asset> gamesListLeftPaddingImages;
	public final List<Asset> gamesListRightPaddingImages;
	public final List<Asset> giftBackgroundImages;
	public final List<Asset> giftUnwrappedImages;
	public final List<Asset> giftWrapImages;
	public final List<Asset> giftWrapMasks;
	public final List<Asset> giftWrapOverlays;
	public final List<Asset> headerBarLogos;
	public final List<Asset> memoryCardImages;

	Assets(JSONObject json) throws JSONException {
		super(json);
		this.gamesListBackgroundImages = getList(json,
				"games_list_background_images");
		this.gamesListLeftPaddingImages = getList(json,
				"games_list_left_padding_images");
		this.gamesListRightPaddingImages = getList(json,
				"games_list_right_padding_images");
		this.giftBackgroundImages = getList(json, "gift_background_images");
		this.giftUnwrappedImages = getList(json, "gift_unwrapped_images");
		this.giftWrapImages = getList(json, "gift_wrap_images");
		this.giftWrapMasks = getList(json, "gift_wrap_masks");
		this.giftWrapOverlays = getList(json, "gift_wrap_overlays");
		this.headerBarLogos = getList(json, "header_bar_logos");
		this.memoryCardImages = getList(json, "memory_card_images");
	}

	/**
	 * Keeps the array's order, and an empty array yields an empty list rather than null. The
	 * wrapper covers a fresh list that no other code holds, so callers cannot alter the result.
	 */
	private static final List<Asset> getList(JSONObject json, String key)
			throws JSONException {
		JSONArray array = json.getJSONArray(key);
		List<Asset> result = new ArrayList<Asset>();
		for (int idx = 0; idx < array.length(); idx++) {
			result.add(new Asset(array.getJSONObject(idx)));
		}
		return Collections.unmodifiableList(result);
	}
}
