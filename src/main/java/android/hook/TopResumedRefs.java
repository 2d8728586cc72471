package android.hook;

/**
 * Mirror of android.app.servertransaction.TopResumedActivityChangeItem.
 */
public class TopResumedRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(TopResumedRefs.class, "android.app.servertransaction.TopResumedActivityChangeItem");
    public static RefField<Boolean> mOnTop;
}
