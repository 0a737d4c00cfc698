/*
 * Memory-game screen that lays out the promos in a grid run by MemoryGameAdapter, with a large
 * icon and a win text in the centre. The adapter reports a win through notifyWin. Two tasks are
 * then posted on the inherited handler: after one second the centre icon is hidden and the win
 * text is shown, and after two seconds the won promo's store page opens and the win text is hidden
 * again.
 */
package com.zaldenia.playads.delegate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.delegate.adapter.MemoryGameAdapter;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.util.Res;
import com.zaldenia.playads.util.ScreenUtil;

import java.util.List;

import org.droidparts.util.L;

public class MemoryGameDelegate extends AbstractDelegate implements
		MemoryGameAdapter.MemoryGameWinListener {

	public static final int CORNER_ROUND_BASE = 30;
	private List<Promo> mGames;
	private MemoryGameAdapter memoryGameAdapter;
	/**
	 * WIN_TEXT_DELAY is the wait before the win text shows. STORE_DELAY is added to it, so the
	 * store opens 2000 ms after the win.
	 */
	private static final long WIN_TEXT_DELAY = 1000;
	private static final long STORE_DELAY = 1000;

	private ImageView mCenterGameIcon;
	private TextView mCenterWinText;
	private GridView gamesGrid;

	public MemoryGameDelegate(Activity act, Settings settings, List<Promo> games) {
		super(act, settings);
		mGames = games;
	}

	@Override
	protected PlayAdsType getType() {
		return PlayAdsType.MEMORY_GAME;
	}

	@Override
	protected String getContentViewLayoutName() {
		return "al_activity_memory_game";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCenterWinText = (TextView) findViewById("al_memory_center_text");
		mCenterGameIcon = (ImageView) findViewById("al_memory_center_icon");
		gamesGrid = (GridView) findViewById("al_memory_game_grid");

		float cellSizePx = act.getResources().getDimension(
				Res.dimen(act, "al_memory_cell_size"));
		L.i("Cell width: " + cellSizePx);
		// The centre icon is a square three cells wide, using the cell size in pixels from the
		// dimension resource.
		mCenterGameIcon.getLayoutParams().width = (int) (cellSizePx * 3);
		mCenterGameIcon.getLayoutParams().height = (int) (cellSizePx * 3);

		int screenWidth = ScreenUtil.getScreenWidth(act);
		// Left padding equal to half the space not used by four cells. For example, a 720 px
		// screen with 150 px cells gives (720 - 600) / 2 = 60 px. Only the left side is padded.
		int paddingPx = (int) ((screenWidth - (4 * cellSizePx)) / 2f);
		gamesGrid.setPadding(paddingPx, 0, 0, 0);

		initGamesAdapter();
	}

	private void initGamesAdapter() {
		memoryGameAdapter = new MemoryGameAdapter(act, imageFetcher, settings,
				this);
		gamesGrid.setAdapter(memoryGameAdapter);
		// The adapter gets this screen as its win listener and the promo list as its content.
		memoryGameAdapter.setContent(mGames);
		memoryGameAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyWin(Promo game) {
		startGoToPlaystoreTask(game);
	}

	private void resetCenterIcon() {
		mCenterGameIcon.setVisibility(View.GONE);
		mCenterGameIcon.setImageBitmap(null);
	}

	/**
	 * Both runnables are posted right away with delays measured from the win, so they run in
	 * order: the reset at 1000 ms and the store at 2000 ms.
	 */
	public void startGoToPlaystoreTask(final Promo game) {
		Runnable resetMemoryPuzzle = new Runnable() {
			@Override
			public void run() {
				resetCenterIcon();
				mCenterWinText.setVisibility(View.VISIBLE);
			}
		};
		mHandler.postDelayed(resetMemoryPuzzle, WIN_TEXT_DELAY);

		Runnable startStoreTask = new Runnable() {
			@Override
			public void run() {
				showInPlayStore(game);
				// The win text is hidden right after the store page is requested, which leaves the
				// screen clear for when the user comes back.
				mCenterWinText.setVisibility(View.GONE);
			}
		};
		mHandler.postDelayed(startStoreTask, WIN_TEXT_DELAY + STORE_DELAY);
	}
}
