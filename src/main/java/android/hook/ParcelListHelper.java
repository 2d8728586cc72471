/*
 * Wraps and unwraps lists in one of three parcelable list types, each given as a TYPE class with a
 * constructor and a getList accessor. Types are matched by exact class identity, so subclasses are
 * not recognized.
 */
package android.hook;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class ParcelListHelper {

    /**
     * A null or unrecognized type falls back to the base type's constructor, so any other class
     * gets the base wrapper.
     */
    public static Object newListInstance(Class<?> listType, List value) {
        if (listType == null) {
            return ParcelableListTypes.ctor.newInstance(value);
        } else if (listType == ParcelableListTypes.AltList.TYPE) {
            return ParcelableListTypes.AltList.ctor.newInstance(value);
        } else if (listType == ParcelableListTypes.OtherList.TYPE) {
            return ParcelableListTypes.OtherList.ctor.newInstance(value);
        } else {
            return ParcelableListTypes.ctor.newInstance(value);
        }
    }

    public static boolean isListType(Class<?> cls) {
        return cls == ParcelableListTypes.TYPE
                || cls == ParcelableListTypes.AltList.TYPE
                || cls == ParcelableListTypes.OtherList.TYPE;
    }

    public static boolean isListObject(Object value) {
        return value != null && isListType(value.getClass());
    }

    public static boolean returnsListType(Method hook) {
        return hook != null && isListType(hook.getReturnType());
    }

    /**
     * Null or an unrecognized object gives an immutable empty list; otherwise the list comes back
     * as the wrapper's accessor returns it.
     */
    public static List getListFrom(Object value) {
        if (value == null) {
            return Collections.emptyList();
        } else {
            if (value.getClass() == ParcelableListTypes.TYPE) {
                return (List) ParcelableListTypes.getList.call(value);
            } else if (value.getClass() == ParcelableListTypes.AltList.TYPE) {
                return (List) ParcelableListTypes.AltList.getList.call(value);
            }  else if (value.getClass() == ParcelableListTypes.OtherList.TYPE) {
                return (List) ParcelableListTypes.OtherList.getList.call(value);
            } else {
                return Collections.emptyList();
            }
        }
    }
}
