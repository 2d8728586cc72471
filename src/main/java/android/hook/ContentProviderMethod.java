package android.hook;

import android.os.Parcelable;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * AidlMethod for IContentProvider. Its stub, ContentProviderNative, is written by hand and reads
 * each Parcelable argument straight through its CREATOR, with no null marker in front, so those
 * arguments travel bare.
 */
class ContentProviderMethod extends AidlMethod {

    ContentProviderMethod(int code, Method method) {
        super(code, method);
    }

    @Override
    protected boolean isNullArg(String descriptor, String methodName, int index, Type type, Class<?> cls) {
        return Parcelable.class.isAssignableFrom(cls);
    }
}
