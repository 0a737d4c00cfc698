package com.zaldenia.playads.api;

/**
 * The promo screens. Each must have a format in SettingsUtil and a minimum promo count in
 * LoadGamesTask.
 */
public enum PlayAdsType {
	/**
	 * AbstractDelegate.get must map each constant; a constant it lacks makes it throw
	 * IllegalArgumentException.
	 */
	LIGHT_WEIGHT, SCRATCH_SCREEN, GIFT_SCREEN, GAME_LIST, COVER_FLOW, SLOT_MACHINE, MEMORY_GAME
}
