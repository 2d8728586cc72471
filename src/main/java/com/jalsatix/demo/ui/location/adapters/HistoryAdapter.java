/*
 * Binds LocationData entries into list rows. createView inflates the row and stores a ViewHolder
 * in it as a view tag, and attach reads that holder back on every bind. favMode is fixed at
 * construction and sets the selected state of every row's icon.
 */
package com.jalsatix.demo.ui.location.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.app.common.ui.base.BaseAdapterPlus;
import com.jalsatix.demo.R;
import com.jalsatix.demo.models.LocationData;

public class HistoryAdapter extends BaseAdapterPlus<LocationData> {
    private final boolean favMode;

    public HistoryAdapter(Context context, boolean favMode) {
        super(context);
        this.favMode = favMode;
    }

    @Override
    protected View createView(int position, ViewGroup parent) {
        View view = inflate(R.layout.item_history, parent, false);
        // The tag key is the layout resource id, so attach must read the holder back with this
        // same key.
        view.setTag(R.layout.item_history, new ViewHolder(view));
        return view;
    }

    @Override
    protected void attach(View view, LocationData location, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.layout.item_history);
        viewHolder.favIcon.setSelected(favMode);
        // With a name, the address line is made VISIBLE again because a recycled row may have
        // hidden it for an unnamed location. Without a name, the display address moves into the
        // name line.
        if (location.name != null) {
            viewHolder.address.setVisibility(View.VISIBLE);
            viewHolder.name.setText(location.name);
            viewHolder.address.setText(location.getDisplayAddress());
        } else {
            viewHolder.name.setText(location.getDisplayAddress());
            viewHolder.address.setVisibility(View.GONE);
        }
    }

    private static class ViewHolder {
        final TextView name;
        final TextView address;
        final View favIcon;

        ViewHolder(View view) {
            name = view.findViewById(R.id.name);
            address = view.findViewById(R.id.address);
            favIcon = view.findViewById(R.id.icon1);
        }
    }
}
