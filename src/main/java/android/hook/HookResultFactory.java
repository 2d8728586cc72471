package android.hook;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VNotificationManager;

/**
 * Decides what becomes of a notification a guest posts under the host: dropped while the guest's
 * notifications are switched off, posted as a copy whose small icon is a bitmap when it names a
 * resource of the guest package (the system cannot load a package it does not know), else posted
 * as it is.
 */
public class HookResultFactory {
    public static final int ACTION_SUPPRESS = 0;
    public static final int ACTION_KEEP = 1;
    public static final int ACTION_REPLACE = 2;
    private static final Lazy<HookResultFactory> sInstance = new Lazy<>(HookResultFactory::new);

    public static HookResultFactory get() {
        return sInstance.get();
    }

    public HookResult process(int id, Notification notification, String packageName, int userId) {
        if (!VNotificationManager.get().areNotificationsEnabledForPackage(packageName, userId)) {
            return new HookResult(ACTION_SUPPRESS, null);
        }
        Icon icon = notification.getSmallIcon();
        if (icon == null || icon.getType() != Icon.TYPE_RESOURCE
                || SandboxEngine.get().getCurrentPackage().equals(icon.getResPackage())) {
            return new HookResult(ACTION_KEEP, notification);
        }
        // The guest's resources are read through the guest app's context in its process.
        Context context = HostEnvironment.get().getApplication() != null
                ? HostEnvironment.get().getApplication() : SandboxEngine.get().getContext();
        Drawable drawable = icon.loadDrawable(context);
        if (drawable == null) {
            return new HookResult(ACTION_KEEP, notification);
        }
        Notification copy = notification.clone();
        copy.setSmallIcon(Icon.createWithBitmap(toBitmap(drawable)));
        return new HookResult(ACTION_REPLACE, copy);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The decision: action (ACTION_*) and the notification to post. */
    public static class HookResult {
        public final int action;
        private final Notification notification;

        HookResult(int action, Notification notification) {
            this.action = action;
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }
    }
}
