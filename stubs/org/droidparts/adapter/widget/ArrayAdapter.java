package org.droidparts.adapter.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for droidparts (not served here): a list adapter over a copy of the given items. */
public abstract class ArrayAdapter<T> extends BaseAdapter {
    protected final LayoutInflater layoutInflater;
    private final Context ctx;
    private final List<T> items = new ArrayList<>();

    public ArrayAdapter(Context ctx) {
        this.ctx = ctx;
        this.layoutInflater = LayoutInflater.from(ctx);
    }

    public Context getContext() {
        return ctx;
    }

    public void setContent(Collection<T> content) {
        items.clear();
        items.addAll(content);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
