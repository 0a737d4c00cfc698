/*
 * Serves as the base for models built from server JSON. It keeps only the object's string form and
 * bases equality, hash code and toString on that text. Two models are therefore equal exactly when
 * their serialized JSON strings match.
 */
package com.zaldenia.playads.model;

import java.io.Serializable;

import org.json.JSONObject;

public class JSONModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String json;

	public JSONModel(JSONObject json) {
		this.json = json.toString();
	}

	@Override
	public final boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other instanceof JSONModel) {
			return this.json.equals(((JSONModel) other).json);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return json.hashCode();
	}

	@Override
	public final String toString() {
		return json;
	}
}
