/*
 * Static helpers that play fade animations, loaded by name from resources, on a view, with a 500
 * ms default length; crossFade fades one view out while fading another in.
 */
package com.zaldenia.playads.ui.anim;

import android.view.View;
import android.view.animation.Animation;

import com.zaldenia.playads.util.Res;

public class AnimationHelper {

	private final static int STANDARD_DURATION = 500;

	public static void fadeOut(View view, int duration) {
	    Animation fadeOut = Res.animation(view.getContext(), "al_fade_out");
			// Fill-after keeps the faded end state once the animation ends; the view's visibility
			// is not changed.
			fadeOut.setFillAfter(true);
			fadeOut.setDuration(duration);
			view.startAnimation(fadeOut);
	}

	public static void fadeOut(View view) {
		fadeOut(view, STANDARD_DURATION);
	}

	public static void fadeIn(View view, int duration) {
	    Animation fadeIn = Res.animation(view.getContext(), "al_fade_in");
			fadeIn.setDuration(duration);
			view.startAnimation(fadeIn);
			// Setting VISIBLE lets a hidden view show the fade-in that was just started.
			view.setVisibility(View.VISIBLE);
	}

	public static void fadeIn(View view) {
		fadeIn(view, STANDARD_DURATION);
	}

	public static void crossFade(View viewIn, View viewOut) {
		fadeOut(viewOut);
		fadeIn(viewIn);
	}

}
