package android.hook;

import android.os.IBinder;
import android.os.Parcel;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Converter for List. The resolved element type decides the wire format, so reader and writer must
 * resolve the same type arguments.
 */
class ListConverter implements ParcelConverter {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class declType, boolean objectWrite) {
        return readTyped(p, wf, genericType, declType, objectWrite);
    }

    /**
     * @param p            parcel
     * @param wf           flag
     * @param genericType  通用类型，可能未定义，需要{@code declType}定义。
     * @param declType     字段类型。
     * @param value        要写入的值
     */
    public void writeTyped(Parcel p, int wf, Type genericType, Class<?> declType,
            List value, boolean objectWrite) {
        Class<?>[] genericTypes = AidlUtils.resolveTypeArgumentsOf(genericType, declType);
        if (genericTypes == null || genericTypes.length == 0) {
            // With no resolvable element type, writeList is used, which tags each element with its
            // own type.
            p.writeList(value);
        } else {
            // Strings and binders have dedicated list encodings. Any other element type is written
            // as a typed list, so it must be Parcelable.
            if (genericTypes[0] == String.class) {
                p.writeStringList(value);
            } else if (IBinder.class.isAssignableFrom(genericTypes[0])) {
                p.writeBinderList(value);
            } else {
                p.writeTypedList(value);
            }
        }
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (List) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return List.class.isAssignableFrom(cls);
    }

    public List readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        Class<?>[] genericTypes = AidlUtils.resolveTypeArgumentsOf(genericType, declType);
        if (genericTypes == null || genericTypes.length == 0) {
            // An untyped list is read with the app's class loader, which is used to resolve
            // Parcelable elements.
            return p.readArrayList(HostEnvironment.get().getClassLoader());
        } else {
            if (genericTypes[0] == String.class) {
                return p.createStringArrayList();
            } else if (IBinder.class.isAssignableFrom(genericTypes[0])) {
                return p.createBinderArrayList();
            } else {
                // The creator comes from the element class, because typed lists carry no
                // per-element class name.
                return p.createTypedArrayList(ParcelCompat.getCreator(genericTypes[0]));
            }
        }
    }

}
