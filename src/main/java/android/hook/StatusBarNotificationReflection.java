package android.hook;

import android.service.notification.StatusBarNotification;

/**
 * Mirror of android.service.notification.StatusBarNotification.
 */
public class StatusBarNotificationReflection {
    public static Class<?> TYPE = ReflectionHelper.bindClass(StatusBarNotificationReflection.class, StatusBarNotification.class);
    public static RefField<String> pkg;
    public static RefField<String> opPkg;
    public static RefField<String> tag;
}
