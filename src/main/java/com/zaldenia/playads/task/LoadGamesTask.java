/*
 * Fetches the promos of one ad type from the server in the background. The result is rejected if
 * it has fewer promos than that type needs, and the images those promos use are prefetched before
 * the promos go to the listener. The promos and, outside show-only mode, the server's confirmation
 * token are returned together.
 */
package com.zaldenia.playads.task;

import android.content.Context;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.http.HttpClient;
import com.zaldenia.playads.http.image.ImageFetcher;
import com.zaldenia.playads.model.PromosWithToken;
import com.zaldenia.playads.model.http.GameServerResponse;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.util.ImgUrlUtil;

import java.util.HashMap;
import java.util.Set;

import org.droidparts.concurrent.task.AsyncTaskResultListener;

public class LoadGamesTask extends AbstractServerTask<PromosWithToken> {

	private final PlayAdsType type;
	private final Settings settings;
	private final boolean showOnly;

	/**
	 * Minimum number of promos each type needs; a type missing here makes minPromos.get return
	 * null and unboxing throws.
	 */
	private final static HashMap<PlayAdsType, Integer> minPromos = new HashMap<PlayAdsType, Integer>();
	static {
		minPromos.put(PlayAdsType.GIFT_SCREEN, 1);
		minPromos.put(PlayAdsType.SCRATCH_SCREEN, 1);
		minPromos.put(PlayAdsType.GAME_LIST, 1);
		minPromos.put(PlayAdsType.SLOT_MACHINE, 3);
		minPromos.put(PlayAdsType.MEMORY_GAME, 4);
		minPromos.put(PlayAdsType.LIGHT_WEIGHT, 1);
		minPromos.put(PlayAdsType.COVER_FLOW, 2);
	}

	public LoadGamesTask(Context context, PlayAdsType type,
			Settings settings, boolean showOnly,
			AsyncTaskResultListener<PromosWithToken> listener) {
		super(context, listener);
		this.type = type;
		this.settings = settings;
		this.showOnly = showOnly;
	}

	@Override
	protected PromosWithToken onExecute() throws Exception {
		GameServerResponse res = new HttpClient(getContext()).getGames(type,
				showOnly);
		checkResponse(res);

		// The count is checked before prefetching, so a list that is too short throws before any
		// image is fetched; MEMORY_GAME with 3 promos fails because it needs 4.
		throwIfTooFewGames(type, res.promos.size());

		ImageFetcher imageFetcher = new ImageFetcher(getContext());
		ImgUrlUtil imgUrlUtil = new ImgUrlUtil(getContext(), settings);
		Set<String> imgUrls = imgUrlUtil.getImgUrlsToPrefetch(type, res.promos);
		// The images are fetched one by one on the task's thread, so the listener gets the promos
		// only after every fetch returns.
		for (String url : imgUrls) {
			imageFetcher.getImage(url);
		}

		// The token is returned only when showOnly is false, so the caller can send it later;
		// otherwise it stays null.
		String token = (showOnly) ? null : res.confirmationToken;
		return new PromosWithToken(res.promos, token);
	}

	private static void throwIfTooFewGames(PlayAdsType type, int received) {
		int minExpected = minPromos.get(type);
		// For example, SLOT_MACHINE needs 3, so receiving 2 builds the message with 3 and 2 and
		// throws IllegalArgumentException out of onExecute.
		if (received < minExpected) {
			String msg = String.format(
					"%s requires at least %d promos, received %d.", type,
					minExpected, received);
			throw new IllegalArgumentException(msg);
		}
	}
}
