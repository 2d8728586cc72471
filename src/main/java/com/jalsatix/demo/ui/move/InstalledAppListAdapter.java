/*
 * Shows one RecyclerView row per AppLaunchIcon, with icon, label, version text and a copy button,
 * and reports button clicks to an OnMoveListener. Whether buttons start enabled depends on
 * setEnabled, and a package's buttons are disabled once any of its rows has been clicked.
 */
package com.jalsatix.demo.ui.move;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import com.github.app.common.ui.base.BaseRecyclerViewAdapter;
import com.jalsatix.demo.R;
import com.jalsatix.demo.models.AppLaunchIcon;

import java.util.Set;

/**
 * mCompletedPackages holds the package names whose button was clicked. It is keyed by package, so
 * every user's row of that package is disabled together.
 */
public class InstalledAppListAdapter extends BaseRecyclerViewAdapter<AppLaunchIcon, InstalledAppListAdapter.MoveViewHolder> {
    private final Set<String> mCompletedPackages = new ArraySet<>();
    private OnMoveListener mListener;

    private boolean mEnabled = false;
    public InstalledAppListAdapter(Context context) {
        super(context);
    }

    public void setListener(OnMoveListener listener) {
        this.mListener = listener;
    }

    @Override
    public MoveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflate(R.layout.item_row_app_move, parent, false);
        return new MoveViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MoveViewHolder moveViewHolder, int position, AppLaunchIcon moveInfo) {
        // A null icon falls back to the platform default app icon.
        if (moveInfo.getIcon() == null) {
            moveViewHolder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            moveViewHolder.icon.setImageDrawable(moveInfo.getIcon());
        }
        // User 0 shows the plain label; other users get a one-based suffix, so user 1 appears as
        // "Label (2)".
        if (moveInfo.getUserId() > 0) {
            moveViewHolder.label.setText(moveInfo.getLabel() + " (" + (moveInfo.getUserId() + 1) + ")");
        } else {
            moveViewHolder.label.setText(moveInfo.getLabel());
        }
        moveViewHolder.location.setText(moveInfo.getVersionName());
        if (!mCompletedPackages.contains(moveInfo.getPackageName())) {
            // setEnabled only takes effect on rows bound after it is called; rows already on
            // screen keep their state until rebound.
            moveViewHolder.button.setEnabled(mEnabled);
        } else {
            moveViewHolder.button.setEnabled(false);
        }
        // The package is recorded before the listener runs, so the row stays disabled whatever the
        // listener's work returns. The position passed on is the one captured at bind time.
        moveViewHolder.button.setOnClickListener(v -> {
            mCompletedPackages.add(moveInfo.getPackageName());
            if (mListener != null) {
                mListener.onClickItem(position, moveInfo);
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public static class MoveViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView location;
        final TextView button;

        public MoveViewHolder(View itemV) {
            super(itemV);
            icon = itemV.findViewById(R.id.item_app_icon);
            label = itemV.findViewById(R.id.item_app_name);
            location = itemV.findViewById(R.id.item_location);
            button = itemV.findViewById(R.id.tv_move);
        }

    }

    public interface OnMoveListener {
        void onClickItem(int pos, AppLaunchIcon data);
    }
}
