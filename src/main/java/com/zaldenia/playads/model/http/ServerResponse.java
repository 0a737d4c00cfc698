/*
 * Parses the status envelope that server replies share. ok is true only when status.value equals
 * the string "ok", so a non-string value gives false. A missing status object, value or message
 * throws JSONException.
 */
package com.zaldenia.playads.model.http;

import com.zaldenia.playads.model.JSONModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse extends JSONModel {
	protected static final String RESPONSE = "response";
	private static final long serialVersionUID = 1L;
	public final boolean ok;
	public final String message;

	public ServerResponse(JSONObject json) throws JSONException {
		super(json);
		JSONObject status = json.getJSONObject("status");
		this.ok = "ok".equals(status.get("value"));
		this.message = status.getString("message");
	}
}
