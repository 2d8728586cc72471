package com.jalsatix.demo.virtual;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Lays the app's name over a screen as a faint, untouchable mark. */
public class WaterMask {
    private static final WaterMask sInstance = new WaterMask();
    private static final String TAG = "water_mask";

    public static WaterMask getInstance() {
        return sInstance;
    }

    /** A screen that already carries the mark is left as it is. */
    public void attach(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.findViewWithTag(TAG) != null) {
            return;
        }
        TextView mark = new TextView(activity);
        mark.setTag(TAG);
        mark.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        mark.setTextColor(Color.argb(0x40, 0x80, 0x80, 0x80));
        mark.setTextSize(28);
        mark.setRotation(-30);
        mark.setGravity(Gravity.CENTER);
        mark.setClickable(false);
        mark.setFocusable(false);
        decor.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
