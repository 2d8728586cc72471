/*
 * Binds three framework list holders by name, each nested class on its own, so that each one's
 * List constructor and getList can be called by reflection.
 */
package android.hook;

import java.util.List;

/**
 * Mirrors of the framework's list holders: android.content.pm.ParceledListSlice, and its copies
 * com.android.modules.utils.ParceledListSlice and android.content.pm.StringParceledListSlice.
 */
public class ParcelableListTypes {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(ParcelableListTypes.class, "android.content.pm.ParceledListSlice");
    /**
     * ParamTypes selects the constructor taking a single List, the same in all three holders.
     */
    @ParamTypes(a = {List.class})
    public static RefConstructor<Object> ctor;
    public static RefMethod<List> getList;

    public static class AltList {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(AltList.class, "com.android.modules.utils.ParceledListSlice");
        @ParamTypes(a = {List.class})
        public static RefConstructor<Object> ctor;
        public static RefMethod<List> getList;
    }

    public static class OtherList {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(OtherList.class, "android.content.pm.StringParceledListSlice");
        @ParamTypes(a = {List.class})
        public static RefConstructor<Object> ctor;
        public static RefMethod<List> getList;
    }
}
