package android.hook;

import java.util.List;

/**
 * Mirror of android.app.servertransaction.ActivityResultItem.
 */
public class ResultInfoRefs {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ResultInfoRefs.class, "android.app.servertransaction.ActivityResultItem");
    public static RefField<List> mResultInfoList;
}
