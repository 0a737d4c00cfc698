/*
 * Maps ad types to the format names used in settings. It picks the next ad type by cycling in list
 * order through one of two configured format lists: one for 3G-or-better connections and one
 * otherwise. The rotation positions are static, so every instance shares them, and they carry over
 * when a new Settings is used.
 */
package com.zaldenia.playads.util;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.model.settings.Settings;

import java.util.HashMap;

/**
 * 
 * Utility class to get random settings for ad types selection
 * 
 */
public class SettingsUtil {

    /**
     * Starting at -1 makes the first call return index 0.
     */
    private static int mShownFormatIndex = -1;
    private static int mShown3GFormatIndex = -1;

    private static final HashMap<PlayAdsType, String> mapping;

    static {
	// toType calls equals on each mapped value, so every PlayAdsType must have an entry here.
	mapping = new HashMap<PlayAdsType, String>();
	mapping.put(PlayAdsType.COVER_FLOW, "cover_flow");
	mapping.put(PlayAdsType.GAME_LIST, "games_list");
	mapping.put(PlayAdsType.GIFT_SCREEN, "gift_screen");
	mapping.put(PlayAdsType.LIGHT_WEIGHT, "lightweight");
	mapping.put(PlayAdsType.MEMORY_GAME, "memory");
	mapping.put(PlayAdsType.SCRATCH_SCREEN, "direct_scratch");
	mapping.put(PlayAdsType.SLOT_MACHINE, "slot_machine");
    }

    private final Settings settings;

    public SettingsUtil(Settings settings) {
	this.settings = settings;
    }

    public boolean isTypeEnabled(PlayAdsType type) {
	String format = fromType(type);
	// A type counts as enabled when its format name appears in adFormats.
	return settings.adFormats.contains(format);
    }

    /**
     * Skips formats that map to no type or are disabled by recursing; if every listed format is
     * skipped, there is no type (null).
     */
    public PlayAdsType getNextRandomType(boolean is3GUp) {
	String format = getNextRandomAdFormat(is3GUp);
	if (format == null) {
	    return null;
	}
	PlayAdsType type = toType(format);
	if (type == null || !isTypeEnabled(type)) {
	    // The loop only tests whether any listed format is usable. If one is, the recursive call
	    // advances the rotation again. For example, with [memory, lightweight] and memory
	    // disabled, the next call lands on lightweight.
	    for (String listed : is3GUp ? settings.random3GAdFormats : settings.randomAdFormats) {
		if (toType(listed) != null && isTypeEnabled(toType(listed))) {
		    return getNextRandomType(is3GUp);
		}
	    }
	    return null;
	}
	return type;
    }

    public String getNextRandomAdFormat(boolean is3GUp) {
	if (is3GUp) {
	    if (!settings.random3GAdFormats.isEmpty()) {
		return settings.random3GAdFormats.get(incAndGet3GIndex(settings));
	    }
	} else {
	    if (!settings.randomAdFormats.isEmpty()) {
		return settings.randomAdFormats.get(incAndGetIndex(settings));
	    }
	}
	return null;
    }

    public static String fromType(PlayAdsType type) {
	return mapping.get(type);
    }

    private static PlayAdsType toType(String format) {
	for (PlayAdsType type : PlayAdsType.values()) {
	    if (mapping.get(type).equals(format)) {
		return type;
	    }
	}
	return null;
    }

    private static int incAndGetIndex(Settings settings) {
	mShownFormatIndex++;
	// Wraps past the end: with 3 formats, index 2 becomes 3 and 3 % 3 gives 0. The modulo also
	// brings the index back into range if the list shrank since the last call, e.g. 5 with size 2
	// gives 1.
	if (mShownFormatIndex > settings.randomAdFormats.size() - 1) {
	    mShownFormatIndex %= settings.randomAdFormats.size();
	}
	return mShownFormatIndex;
    }

    private static int incAndGet3GIndex(Settings settings) {
	mShown3GFormatIndex++;
	// Same wrap-around as incAndGetIndex, kept separately for the 3G list.
	if (mShown3GFormatIndex > settings.random3GAdFormats.size() - 1) {
	    mShown3GFormatIndex %= settings.random3GAdFormats.size();
	}
	return mShown3GFormatIndex;
    }

}
