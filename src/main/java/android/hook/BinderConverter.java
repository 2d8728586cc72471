package android.hook;

import android.os.IBinder;
import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for IBinder and all its subtypes. Each binder is sent as a strong binder reference.
 */
class BinderConverter implements ParcelConverter {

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
            IBinder value, boolean objectWrite) {
        // A null binder is allowed. readStrongBinder returns null for it, so null round-trips
        // without a separate marker.
        p.writeStrongBinder(value);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (IBinder) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return IBinder.class.isAssignableFrom(cls);
    }

    public IBinder readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.readStrongBinder();
    }
}
