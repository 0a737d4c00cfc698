package com.zaldenia.playads.ui.widget.wheel.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of wheel adapters: keeps the observers and gives no view for an empty place.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {

	private final DataSetObservable observers = new DataSetObservable();

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		// Null makes the wheel add no view for places outside a non-cyclic range.
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}
}
