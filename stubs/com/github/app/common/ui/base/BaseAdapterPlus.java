/*
 * Stand-in for an outside helper library (com.github.app.common) that no registry serves:
 * only the members this project calls.
 */
package com.github.app.common.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** A ListView adapter over a list: createView makes a row, attach binds an item to it. */
public abstract class BaseAdapterPlus<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<T> items = new ArrayList<>();

    public BaseAdapterPlus(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    protected View inflate(int layout, ViewGroup parent, boolean attachToRoot) {
        return inflater.inflate(layout, parent, attachToRoot);
    }

    protected abstract View createView(int position, ViewGroup parent);

    protected abstract void attach(View view, T item, int position);

    public void set(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : createView(position, parent);
        attach(view, getItem(position), position);
        return view;
    }
}
