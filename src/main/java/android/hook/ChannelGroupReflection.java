/*
 * Reflective handle on NotificationChannelGroup, bound from its class object rather than by name,
 * with references to the group's id and its channel list.
 */
package android.hook;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;

import java.util.List;

/**
 * Mirror of android.app.NotificationChannelGroup.
 */
public class ChannelGroupReflection {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ChannelGroupReflection.class, NotificationChannelGroup.class);
    public static RefField<String> mId;
    public static RefField<List<NotificationChannel>> mChannels;
}
