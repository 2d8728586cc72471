/*
 * Sizes itself to the largest fixed_x:fixed_y rectangle inside its parent's offer and hands both
 * sides as EXACTLY specs to FrameLayout, so children measure against that box; until both ratio
 * parts are positive it measures as a plain FrameLayout.
 */
package com.obvonix.image.editor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obvonix.image.editor.R;

/**
 * A FrameLayout that keeps the aspect ratio fixed_x:fixed_y: it takes the largest such size that
 * fits what its parent offers (with an unbounded height, the full width).
 */
public class FixedLayout extends FrameLayout {
    private int fixedX;
    private int fixedY;

    public FixedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedLayout);
        // Absent attributes give 0, leaving the ratio off until setFixedSize supplies both parts.
        fixedX = a.getInt(R.styleable.FixedLayout_fixed_x, 0);
        fixedY = a.getInt(R.styleable.FixedLayout_fixed_y, 0);
        a.recycle();
    }

    public void setFixedSize(int x, int y) {
        // Only a changed ratio requests layout, so drawing same-sized frames again triggers none.
        if (x != fixedX || y != fixedY) {
            fixedX = x;
            fixedY = y;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fixedX > 0 && fixedY > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Cross-multiplied in long to avoid overflow: for an offer of 1080x1920 and 4:3,
            // 1080*3=3240 <= 1920*4=7680, so the width is kept and the height becomes 810;
            // otherwise the height is kept and the width derived.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    || (long) width * fixedY <= (long) height * fixedX) {
                height = (int) ((long) width * fixedY / fixedX);
            } else {
                width = (int) ((long) height * fixedX / fixedY);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
