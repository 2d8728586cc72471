package com.obvonix.image.editor.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvonix.image.editor.R;

import net.kk.yuv.YuvI420;
import net.kk.yuv.util.YuvUtil;

/**
 * One picture slot (layout camera_ui_surface_with_text): it draws a frame on the SurfaceView inside
 * a FixedLayout that takes the frame's aspect ratio, so the fixed size is the drawn size. The last
 * frame is kept and drawn again whenever the surface comes back.
 */
public class SurfaceItemHolder implements SurfaceHolder.Callback {
    private final FixedLayout fixedLayout;
    private final SurfaceView surfaceView;
    private final TextView descView;
    private Bitmap bitmap;

    public SurfaceItemHolder(View itemView) {
        fixedLayout = itemView.findViewById(R.id.fixed_layout);
        surfaceView = itemView.findViewById(R.id.surface);
        descView = itemView.findViewById(R.id.tv_desc);
        surfaceView.getHolder().addCallback(this);
    }

    public SurfaceItemHolder draw(YuvI420 frame) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = YuvUtil.toBitmap(frame);
        fixedLayout.setFixedSize(frame.getWidth(), frame.getHeight());
        drawSurface();
        return this;
    }

    public void setText(String text) {
        descView.setText(text);
    }

    public int getFixedWidth() {
        return fixedLayout.getWidth();
    }

    public int getFixedHeight() {
        return fixedLayout.getHeight();
    }

    /**
     * The view lies over the picture, in the picture's coordinates.
     */
    public void addView(View view, FrameLayout.LayoutParams params) {
        fixedLayout.addView(view, params);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        drawSurface();
    }

    public void release() {
        surfaceView.getHolder().removeCallback(this);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Does nothing while there is no frame or no surface to draw on.
     */
    private void drawSurface() {
        SurfaceHolder holder = surfaceView.getHolder();
        Canvas canvas = bitmap == null ? null : holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
