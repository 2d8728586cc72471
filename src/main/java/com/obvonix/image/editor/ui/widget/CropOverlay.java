package com.obvonix.image.editor.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obvonix.image.editor.R;

/**
 * The crop frame laid over a picture (layout camera_ui_crop_image): a frame of a fixed aspect ratio
 * that the finger moves inside the container, and a check mark on it that confirms the crop. All
 * sizes are container pixels.
 */
public class CropOverlay {
    private final View view;
    private final View moveView;
    private final View checkView;
    private int containerWidth;
    private int containerHeight;
    private View.OnClickListener onCropListener;
    private float lastX;
    private float lastY;

    public CropOverlay(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.camera_ui_crop_image, null);
        moveView = view.findViewById(R.id.layout_move);
        checkView = view.findViewById(R.id.img_check);
    }

    public View getView() {
        return view;
    }

    /**
     * Binds the drag of the frame and the check mark.
     */
    public void prepare() {
        checkView.setOnClickListener(v -> {
            if (onCropListener != null) {
                onCropListener.onClick(v);
            }
        });
        moveView.setOnTouchListener(this::onMoveTouch);
    }

    public void setOnCropListener(View.OnClickListener listener) {
        onCropListener = listener;
    }

    public void setContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
    }

    /**
     * The frame becomes the largest x:y rectangle that fits the container, centred in it.
     */
    public void setAspectRatio(int x, int y) {
        int width = containerWidth;
        int height = (int) ((long) width * y / x);
        if (height > containerHeight) {
            height = containerHeight;
            width = (int) ((long) height * x / y);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = (containerWidth - width) / 2;
        params.topMargin = (containerHeight - height) / 2;
        moveView.setLayoutParams(params);
    }

    public Rect getCropRect() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) moveView.getLayoutParams();
        return new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width,
                params.topMargin + params.height);
    }

    private boolean onMoveTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            params.leftMargin = clamp(params.leftMargin + Math.round(event.getRawX() - lastX), containerWidth - params.width);
            params.topMargin = clamp(params.topMargin + Math.round(event.getRawY() - lastY), containerHeight - params.height);
            v.setLayoutParams(params);
        } else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
