package android.hook;

import android.os.IBinder;
import android.os.Parcel;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Converter for any array whose component type is IBinder or a subtype.
 */
class BinderArrayConverter implements ParcelConverter<IBinder[]> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return readTyped(p, wf, genericType, declType, objectWrite);
    }

    /**
     * @param p            parcel
     * @param wf           flag
     * @param genericType  通用类型，可能未定义，需要{@code declType}定义。
     * @param declType     字段类型。
     * @param value        要写入的值
     */
    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType,
            IBinder[] value, boolean objectWrite) {
        // Writes a length prefix and then each binder. A null array is written as -1, and
        // createBinderArray returns null for it.
        p.writeBinderArray(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return cls.isArray() && cls.getComponentType() != null && IBinder.class.isAssignableFrom(cls.getComponentType());
    }

    public IBinder[] readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        // The binders are copied into an array of declType, which may be of an IBinder subtype.
        IBinder[] binders = p.createBinderArray();
        return binders == null ? null : Arrays.copyOf(binders, binders.length, (Class<? extends IBinder[]>) declType);
    }
}
