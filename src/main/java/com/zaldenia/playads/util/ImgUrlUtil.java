/*
 * Chooses image URLs for each ad type from the settings assets and the promos, taking the portrait
 * or landscape variant from the screen orientation at the moment of each call.
 * getImgUrlsToPrefetch gathers the per-type background and scratch images plus promo icons into
 * one set by calling the public getters.
 */
package com.zaldenia.playads.util;

import android.content.Context;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Asset;
import com.zaldenia.playads.model.settings.Settings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ImgUrlUtil {

	private final Settings settings;
	private final Context ctx;

	public ImgUrlUtil(Context ctx, Settings settings) {
		this.ctx = ctx;
		this.settings = settings;
	}

	public Set<String> getImgUrlsToPrefetch(PlayAdsType type, Collection<Promo> promos) {
		// A set, so a URL shared by several promos or images is listed once.
		Set<String> result = new HashSet<>();
		// Only the first promo supplies the scratch back and lightweight images; an empty
		// collection throws NoSuchElementException here, whatever the type.
		Promo promo = promos.iterator().next();
		// Icons of every promo are added for slot machine, game list, cover flow and memory game;
		// the other types clear this flag.
		boolean shouldLoadIcons = true;
		switch (type) {
		case SLOT_MACHINE:
		case GAME_LIST:
			break;
		case COVER_FLOW:
			result.add(getCoverFlowBackgroundImageUrl());
			break;
		case GIFT_SCREEN:
			result.add(getGiftBackgroundImageImgUrl());
			result.add(getScratchFrontImgUrl());
			result.add(getScratchBackImgUrl(promo));
			shouldLoadIcons = false;
			break;
		case LIGHT_WEIGHT:
			result.add(getLightWeightImgUrl(promo));
			shouldLoadIcons = false;
			break;
		case MEMORY_GAME:
			result.add(getMemoryGameCardBack());
			break;
		case SCRATCH_SCREEN:
			result.add(getScratchFrontImgUrl());
			result.add(getScratchBackImgUrl(promo));
			shouldLoadIcons = false;
			break;
		default:
			shouldLoadIcons = false;
			break;
		}
		if (shouldLoadIcons) {
			for (Promo p : promos) {
				result.add(p.getIconUrl());
			}
		}
		return result;
	}

	public String getCoverFlowBackgroundImageUrl() {
		// Each asset getter uses only the first entry of its list, so an empty list throws
		// IndexOutOfBoundsException.
		Asset asset = settings.assets.gamesListBackgroundImages.get(0);
		return portrait() ? asset.portraitUrl : asset.landscapeUrl;
	}

	public String getGiftBackgroundImageImgUrl() {
		Asset asset = settings.assets.giftBackgroundImages.get(0);
		return portrait() ? asset.portraitUrl : asset.landscapeUrl;
	}

	public String getLightWeightImgUrl(Promo promo) {
		return portrait() ? promo.getLightweightPortraitImage() : promo.getLightweightLandscapeImage();
	}

	public String getMemoryGameCardBack() {
		// Uses the portrait URL in both orientations.
		return settings.assets.memoryCardImages.get(0).portraitUrl;
	}

	public String getScratchFrontImgUrl() {
		Asset asset = settings.assets.giftWrapOverlays.get(0);
		return portrait() ? asset.portraitUrl : asset.landscapeUrl;
	}

	public String getScratchBackImgUrl(Promo promo) {
		return portrait() ? promo.getPortraitImage() : promo.getLandscapeImage();
	}

	/**
	 * Orientation is read at each call, so a rotation between prefetching and later calls can
	 * yield different URLs.
	 */
	private final boolean portrait() {
		return ScreenUtil.isPortrait(ctx);
	}
}
