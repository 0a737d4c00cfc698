/*
 * Parses one promoted game from a JSON object into read-only fields: an id, a name, two links, an
 * icon URL, promotional text, and four image URLs. The image URLs cover portrait and landscape,
 * each in a full and a lightweight variant. Every key is read with a required getter, so a missing
 * key or a wrong type makes the constructor throw JSONException, and no Promo is built. The parent
 * keeps the raw JSON, so equality compares the whole object, not just the id.
 */
package com.zaldenia.playads.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Promo extends JSONModel {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private final String link;
	private final String directLink;
	private final String iconUrl;
	private final String promoText;

	private final String promoImagePortrait;
	private final String imageLandscape;
	private final String lightweightImagePortrait;
	private final String lightweightImageLandscape;

	public Promo(JSONObject json) throws JSONException {
		super(json);
		// The id is read from the "game_id" key.
		this.id = json.getInt("game_id");
		this.name = json.getString("name");
		this.link = json.getString("link");
		this.directLink = json.getString("direct_link");
		this.iconUrl = json.getString("icon_url");

		this.promoText = json.getString("promotional_text");

		this.promoImagePortrait = json.getString("promo_image_portrait_url");
		this.imageLandscape = json.getString("promo_image_landscape_url");

		this.lightweightImagePortrait = json.getString("lightweight_image_portrait_url");
		this.lightweightImageLandscape = json.getString("lightweight_image_landscape_url");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}

	public String getDirectLink() {
		return directLink;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getPortraitImage() {
		return promoImagePortrait;
	}

	public String getLandscapeImage() {
		return imageLandscape;
	}

	public String getLightweightPortraitImage() {
		return lightweightImagePortrait;
	}

	public String getLightweightLandscapeImage() {
		return lightweightImageLandscape;
	}

	public String getPromoText() {
		return promoText;
	}
}
