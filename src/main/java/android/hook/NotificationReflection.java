/*
 * Holds reflective handles for Notification's mChannelId and mGroupKey string fields, bound
 * against the Notification class literal.
 */
package android.hook;

import android.app.Notification;

/**
 * Mirror of android.app.Notification.
 */
public class NotificationReflection {
    public static Class<?> TYPE = ReflectionHelper.bindClass(NotificationReflection.class, Notification.class);
    public static RefField<String> mChannelId;
    public static RefField<String> mGroupKey;
}
