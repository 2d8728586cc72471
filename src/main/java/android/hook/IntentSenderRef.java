package android.hook;

import android.content.IntentSender;

/**
 * Mirror of android.content.IntentSender, which the activity manager wrote bare before O.
 */
public class IntentSenderRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(IntentSenderRef.class, IntentSender.class);
}
