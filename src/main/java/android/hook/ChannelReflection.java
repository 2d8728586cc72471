/*
 * Reflective handle on NotificationChannel, bound from its class object, with String references to
 * the channel's id, parent id and conversation id.
 */
package android.hook;

import android.app.NotificationChannel;

/**
 * Mirror of android.app.NotificationChannel.
 */
public class ChannelReflection {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ChannelReflection.class, NotificationChannel.class);
    public static RefField<String> mId;
    public static RefField<String> mParentId;
    public static RefField<String> mConversationId;
}
