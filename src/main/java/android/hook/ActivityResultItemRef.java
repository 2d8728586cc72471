/*
 * Exposes the result list held by the framework's ActivityResultItem transaction item, through the
 * mResultInfoList field handle.
 */
package android.hook;

import java.util.List;

/**
 * Mirror of android.app.servertransaction.ActivityResultItem.
 */
public class ActivityResultItemRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ActivityResultItemRef.class, "android.app.servertransaction.ActivityResultItem");
    public static RefField<List> mResultInfoList;
}
