/*
 * Holds reflective handles for NotificationManager's static sService field and static getService
 * method, both typed as IInterface.
 */
package android.hook;

import android.app.NotificationManager;
import android.os.IInterface;

/**
 * Mirror of android.app.NotificationManager's service.
 */
public class NotificationServiceHolder {
    public static Class<?> TYPE = ReflectionHelper.bindClass(NotificationServiceHolder.class, NotificationManager.class);
    public static RefStaticField<IInterface> sService;
    public static RefStaticMethod<IInterface> getService;
}
