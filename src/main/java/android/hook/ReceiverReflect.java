/*
 * Reflection handle for the hidden IIntentReceiver interface, exposing its performReceive method.
 */
package android.hook;

/**
 * Mirror of android.content.IIntentReceiver.
 */
public class ReceiverReflect {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ReceiverReflect.class, "android.content.IIntentReceiver");
    public static RefMethod<Void> performReceive;
}
