/*
 * Gives reflective access to two private AlarmManager fields: the service interface mService and
 * the Context mContext.
 */
package android.hook;

import android.app.AlarmManager;
import android.content.Context;
import android.os.IInterface;

/**
 * Mirror of android.app.AlarmManager.
 */
public class AlarmManagerRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClass(AlarmManagerRefs.class, AlarmManager.class);
    public static RefField<IInterface> mService;
    public static RefField<Context> mContext;
}
