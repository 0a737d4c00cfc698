/*
 * Declares what a wheel adapter supplies: a view for each item index, a view for empty slots, the
 * item count, and registration of observers for data-set changes.
 */
package com.zaldenia.playads.ui.widget.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

	public abstract View getItem(int index, View cachedView, ViewGroup parent);

	public abstract View getEmptyItem(View cachedView, ViewGroup parent);

	public abstract int getItemsCount();

	public abstract void registerDataSetObserver(DataSetObserver observer);

	public abstract void unregisterDataSetObserver(DataSetObserver observer);
}
