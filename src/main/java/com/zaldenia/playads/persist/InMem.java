package com.zaldenia.playads.persist;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.model.PromosWithToken;
import com.zaldenia.playads.model.settings.Settings;

/**
 * What the SDK holds for the process: the app's credentials, the loaded settings and the last
 * promos received, with their type.
 */
public class InMem {
	/**
	 * Static fields only, so all of this is lost when the process ends.
	 */
	public static int appId;
	public static String appSecret;
	public static Settings settings;
	/**
	 * This describes promosWithToken; set both together.
	 */
	public static PlayAdsType responseType;
	public static PromosWithToken promosWithToken;

	private InMem() {
	}
}
