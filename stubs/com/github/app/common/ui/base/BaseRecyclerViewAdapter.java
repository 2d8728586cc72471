/*
 * Stand-in for an outside helper library (com.github.app.common) that no registry serves:
 * only the members this project calls.
 */
package com.github.app.common.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A RecyclerView adapter over a list: onBindViewHolder gets the item of its position. */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final LayoutInflater inflater;
    private final List<T> items = new ArrayList<>();

    public BaseRecyclerViewAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    protected View inflate(int layout, ViewGroup parent, boolean attachToRoot) {
        return inflater.inflate(layout, parent, attachToRoot);
    }

    public void set(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    public abstract void onBindViewHolder(VH holder, int position, T item);
}
