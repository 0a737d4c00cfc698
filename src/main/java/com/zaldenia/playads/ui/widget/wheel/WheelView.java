package com.zaldenia.playads.ui.widget.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.zaldenia.playads.ui.widget.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel showing its current item between its neighbours. It turns only through
 * scroll(items, time), so touch does nothing; listeners are told on the main thread.
 */
public class WheelView extends LinearLayout {

	/**
	 * Three rows: the current item with one neighbour on each side.
	 */
	private static final int VISIBLE_ITEMS = 3;

	private WheelViewAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private boolean scrollFinished = true;
	private float fraction;
	private ValueAnimator animator;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// adapter must not be null.
		adapter.registerDataSetObserver(observer);
		rebuild();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = (adapter == null) ? 0 : adapter.getItemsCount();
		// With no items, the current item stays unchanged and no listener is told.
		if (count == 0) {
			return;
		}
		// A cyclic wheel wraps around; for example, -1 of 5 items gives 4. Otherwise the index is
		// clamped to 0..count-1.
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			rebuild();
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, currentItem);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener l) {
		changingListeners.add(l);
	}

	public void addScrollingListener(OnWheelScrollListener l) {
		scrollingListeners.add(l);
	}

	public void setScrollFinished(boolean scrollFinished) {
		this.scrollFinished = scrollFinished;
	}

	public boolean isScrollFinished() {
		return scrollFinished;
	}

	/** Turns the wheel by the number of items (negative: backwards), slowing down to a stop. */
	public void scroll(int items, int timeMs) {
		if (animator != null) {
			// Cancelling runs the old animation's end listener, which settles its item and reports
			// that scroll as finished.
			animator.cancel();
		}
		final int start = currentItem;
		for (OnWheelScrollListener l : scrollingListeners) {
			l.onScrollingStarted(this);
		}
		animator = ValueAnimator.ofFloat(0, items);
		animator.setDuration(timeMs);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				float v = (Float) a.getAnimatedValue();
				// fraction is the part between items. For example, 2.4 shows item start+2, with
				// the rows shifted up by 0.4 of a row.
				fraction = v - (int) v;
				setCurrentItem(start + (int) v);
				offsetItems();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				fraction = 0;
				// Uses the last animated value, which after a cancel is where the wheel stopped.
				setCurrentItem(start + ((Float) ((ValueAnimator) a).getAnimatedValue()).intValue());
				offsetItems();
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingFinished(WheelView.this);
				}
			}
		});
		animator.start();
	}

	/** Shows the current item in the middle, its neighbours above and below. */
	private void rebuild() {
		int count = (adapter == null) ? 0 : adapter.getItemsCount();
		// Old children are offered back to the adapter for reuse in the same row.
		View[] cached = new View[getChildCount()];
		for (int i = 0; i < cached.length; i++) {
			cached[i] = getChildAt(i);
		}
		removeAllViews();
		for (int i = 0; i < VISIBLE_ITEMS && count > 0; i++) {
			int index = currentItem - VISIBLE_ITEMS / 2 + i;
			View cachedView = (i < cached.length) ? cached[i] : null;
			View item;
			if (cyclic || (index >= 0 && index < count)) {
				// The double modulo brings negative indices into range; for example, -1 of 5 is 4.
				item = adapter.getItem(((index % count) + count) % count, cachedView, this);
			} else {
				// A null empty view is not added, so fewer than three rows show near a non-cyclic
				// end.
				item = adapter.getEmptyItem(cachedView, this);
			}
			if (item != null) {
				addView(item);
			}
		}
		offsetItems();
	}

	private void offsetItems() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Uses each row's own height; before layout that height is 0 and nothing moves.
			child.setTranslationY(-fraction * child.getHeight());
		}
	}
}
