/*
 * Looks up resources by name instead of by generated constant. Each name is resolved to an id in
 * the context's own package, and that id is then used to inflate a layout, find a view or load an
 * animation. The int methods return the resource id, not the resource's value.
 */
package com.zaldenia.playads.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.droidparts.util.ui.ViewUtils;

public class Res {

	public static final <T extends View> T inflate(Context ctx, String name) {
		// Inflates with no parent, so the root's layout parameters are not applied. The cast to T
		// is unchecked, so a wrong type fails only where the result is used.
		return (T) LayoutInflater.from(ctx).inflate(layout(ctx, name), null);
	}

	public static final <T extends View> T findViewById(Activity activity, String name) {
		return ViewUtils.findViewById(activity, id(activity, name));
	}

	public static final <T extends View> T findViewById(View parent, String name) {
		// Searches only this parent's subtree.
		return (T) parent.findViewById(id(parent.getContext(), name));
	}

	public static Animation animation(Context ctx, String name) {
		return AnimationUtils.loadAnimation(ctx, anim(ctx, name));
	}

	public static int id(Context ctx, String name) {
		return getResIdByName(ctx, "id", name);
	}

	public static int integer(Context ctx, String name) {
		return getResIdByName(ctx, "integer", name);
	}

	public static int string(Context ctx, String name) {
		return getResIdByName(ctx, "string", name);
	}

	public static int dimen(Context ctx, String name) {
		return getResIdByName(ctx, "dimen", name);
	}

	public static int color(Context ctx, String name) {
		return getResIdByName(ctx, "color", name);
	}

	public static int drawable(Context ctx, String name) {
		return getResIdByName(ctx, "drawable", name);
	}

	public static int layout(Context ctx, String name) {
		return getResIdByName(ctx, "layout", name);
	}

	public static int raw(Context ctx, String name) {
		return getResIdByName(ctx, "raw", name);
	}

	private static int anim(Context ctx, String name) {
		return getResIdByName(ctx, "anim", name);
	}

	private static int getResIdByName(Context ctx, String resType, String name) {
		// getIdentifier returns 0 when no resource of that type and name exists, so a bad name
		// yields 0 rather than an exception.
		return ctx.getResources().getIdentifier(name, resType, ctx.getPackageName());
	}

	private Res() {
	}

}
