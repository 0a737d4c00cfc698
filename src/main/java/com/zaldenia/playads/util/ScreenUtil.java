package com.zaldenia.playads.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

/**
 * Screen size in pixels in the current orientation (the display area the app gets), density and
 * orientation.
 */
public class ScreenUtil {

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	/** Dots per inch, 160 being the baseline density. */
	public static int getScreenDensity(Context ctx) {
		// For example, 320 means twice the baseline density.
		return ctx.getResources().getDisplayMetrics().densityDpi;
	}

	public static boolean isPortrait(Context ctx) {
		// Any orientation other than landscape, undefined included, counts as portrait.
		return ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isFullScreen(Activity act) {
		int flags = act.getWindow().getAttributes().flags;
		// Only the window flag is read; bars hidden in other ways are not seen.
		return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	private ScreenUtil() {
	}
}
