package com.zaldenia.playads.model.http;

import com.zaldenia.playads.model.Promo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promos under "promotions" and the impression token under "confirmation_token" (absent when the
 * server counted the impression already). A failed reply may carry no payload.
 */
public class GameServerResponse extends ServerResponse {
	private static final long serialVersionUID = 1L;

	public final List<Promo> promos = new ArrayList<>();
	public final String confirmationToken;

	public GameServerResponse(JSONObject json) throws JSONException {
		super(json);
		JSONObject res = json.optJSONObject(RESPONSE);
		// With no response object the list stays empty. With one, "promotions" is required, and a
		// missing key throws JSONException.
		JSONArray arr = (res == null) ? new JSONArray() : res.getJSONArray("promotions");
		for (int i = 0; i < arr.length(); i++) {
			promos.add(new Promo(arr.getJSONObject(i)));
		}
		// A missing key and an explicit JSON null both give null.
		this.confirmationToken = (res == null || res.isNull("confirmation_token")) ? null
				: res.getString("confirmation_token");
	}
}
