/*
 * Maps the lower-case server values "any_connection", "wlan_only" and "disabled" to constants. Any
 * other text, including null, throws IllegalArgumentException.
 */
package com.zaldenia.playads.model.settings;

public enum SubmitSpec {
	DISABLED, WLAN_ONLY, ANY_CONNECTION;

	public static SubmitSpec fromString(String spec) {
		if ("any_connection".equals(spec)) {
			return ANY_CONNECTION;
		} else if ("wlan_only".equals(spec)) {
			return WLAN_ONLY;
		} else if ("disabled".equals(spec)) {
			return DISABLED;
		}
		throw new IllegalArgumentException("Unknown: " + spec);
	}
}
