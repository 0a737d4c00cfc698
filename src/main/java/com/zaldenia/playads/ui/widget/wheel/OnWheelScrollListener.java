package com.zaldenia.playads.ui.widget.wheel;

/**
 * Told when a wheel starts and ends a scroll.
 */
public interface OnWheelScrollListener {
	/**
	 * Called once per scroll call, before the wheel moves.
	 */
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
