package android.hook;

import android.os.Parcelable;

/**
 * Types that cross a binder through a (Parcel) constructor instead of a CREATOR.
 */
public class ReflectedTypes {

    /**
     * android.os.StrictMode$ViolationInfo: the activity manager read it with new
     * ViolationInfo(Parcel) before O.
     */
    public static class ParcelableType {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(ParcelableType.class, "android.os.StrictMode$ViolationInfo");
        @ParamClassNames(a = {"android.os.Parcel"})
        public static RefConstructor<Parcelable> ctor;
    }
}
