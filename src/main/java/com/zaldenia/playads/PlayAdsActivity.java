/*
 * Hosts ad screens in one of two modes, chosen by an intent extra. In loading mode it shows a
 * loading layout and registers itself in PlayAdsWorker.loadingActivity. In delegate mode it
 * rebuilds the ad type, settings and promo list from the intent and passes lifecycle events to an
 * AbstractDelegate. The static factory methods build the matching intents, so the extra keys must
 * stay in step between them and onCreate. Screen wake-up and window setup run before either mode
 * starts.
 */
package com.zaldenia.playads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Window;
import android.view.WindowManager;

import com.zaldenia.playads.api.PlayAdsType;
import com.zaldenia.playads.delegate.AbstractDelegate;
import com.zaldenia.playads.delegate.PlayAdsWorker;
import com.zaldenia.playads.model.Promo;
import com.zaldenia.playads.model.settings.Settings;
import com.zaldenia.playads.util.Res;

import java.util.ArrayList;
import java.util.List;

public final class PlayAdsActivity extends Activity {

	private static final String EXTRA_TYPE = "type";
	private static final String EXTRA_SETTINGS = "settings";
	private static final String EXTRA_GAMES = "games";
	private static final String EXTRA_FULL_SCREEN = "full_screen";
	private static final String EXTRA_LOADING_MODE = "loading_mode";

	public static Intent getShowPromoIntent(Context ctx, PlayAdsType type, boolean fullScreen, Settings settings,
			List<Promo> games) {
		// The promo list travels as an Object[] through the Serializable overload of putExtra, and
		// getGamesBack casts each element back to Promo.
		Object[] gameArr = new Object[games.size()];
		gameArr = games.toArray(gameArr);
		Intent i = getNewTaskIntent(ctx, fullScreen);
		i.putExtra(EXTRA_TYPE, type);
		i.putExtra(EXTRA_SETTINGS, settings);
		i.putExtra(EXTRA_GAMES, gameArr);
		return i;
	}

	public static Intent getShowLoadingIntent(Context ctx, boolean fullScreen) {
		Intent i = getNewTaskIntent(ctx, fullScreen);
		i.putExtra(EXTRA_LOADING_MODE, true);
		return i;
	}

	private static Intent getNewTaskIntent(Context ctx, boolean fullScreen) {
		Intent i = new Intent(ctx, PlayAdsActivity.class);
		i.putExtra(EXTRA_FULL_SCREEN, fullScreen);
		// NEW_TASK lets the intent be started from a non-Activity context such as the application
		// context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	private AbstractDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tryToWakeUp();
		// Runs before super.onCreate and setContentView, because window features like
		// FEATURE_NO_TITLE must be requested before content is added.
		initShared();
		boolean loadingMode = launchedInLoadingMode();
		if (loadingMode) {
			initLoadingMode(savedInstanceState);
		} else {
			initDelegateMode(savedInstanceState);
		}
	}

	private void initShared() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private boolean launchedInLoadingMode() {
		return getIntent().getBooleanExtra(EXTRA_LOADING_MODE, false);
	}

	private void initLoadingMode(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static reference that lets the worker reach the loading screen; onDestroy clears it.
		PlayAdsWorker.loadingActivity = this;
		setContentView(Res.layout(this, "al_activity_loading"));
	}

	private void initDelegateMode(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayAdsType type = (PlayAdsType) getIntent().getSerializableExtra(EXTRA_TYPE);
		Settings settings = (Settings) getIntent().getSerializableExtra(EXTRA_SETTINGS);
		List<Promo> games = getGamesBack(getIntent(), EXTRA_GAMES);
		delegate = AbstractDelegate.get(this, type, settings, games);
		delegate.onCreate(savedInstanceState);
	}

	private static List<Promo> getGamesBack(Intent intent, String extra) {
		// Expects the array written by getShowPromoIntent; without that extra the array is null
		// and the loop throws.
		Object[] gameArr = (Object[]) intent.getSerializableExtra(extra);
		List<Promo> games = new ArrayList<>();
		for (Object object : gameArr) {
			games.add((Promo) object);
		}
		return games;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// delegate stays null in loading mode, so every lifecycle forward is guarded.
		if (delegate != null) {
			delegate.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (delegate != null) {
			delegate.onPause();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (delegate != null) {
			delegate.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (delegate != null) {
			delegate.onStop();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (delegate != null) {
			delegate.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (delegate != null) {
			delegate.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reads the mode again from the intent and releases the static reference, so PlayAdsWorker
		// does not keep a destroyed activity.
		if (launchedInLoadingMode()) {
			PlayAdsWorker.loadingActivity = null;
		} else {
			if (delegate != null) {
				delegate.onDestroy();
			}
		}
	}

	private void tryToWakeUp() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		try {
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
			// released at once because FLAG_KEEP_SCREEN_ON keeps the screen on while the window is
			// shown. Any exception, such as a SecurityException without the wake-lock permission,
			// is ignored so the screen still opens.
			WakeLock wl = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PlayAds");
			wl.acquire();
			wl.release();
		} catch (Exception e) {
		}
	}

}
