package com.zaldenia.playads.api;

/**
 * Callbacks receive the ad type, or on tap the promo that was tapped.
 */
public interface PlayAdsListener {

	/**
	 * Called after the interstitial has been successfully cached.
	 */
	void onCached(PlayAdsType playAdsType);

	/**
	 * Called when the interstitial is shown.
	 */
	void onShown(PlayAdsType playAdsType);

	/**
	 * Called after the interstitial has been tapped.
	 */
	void onTapped(PlayAdsPromo playAdsPromo);

	/**
	 * Called when an exception occurs.
	 */
	void onError(Exception e);

}
