package android.hook;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.lang.reflect.Type;

/**
 * Converter for arrays of ParcelFileDescriptor or its subtypes.
 */
class ParcelFileDescriptorArrayConverter implements ParcelConverter<ParcelFileDescriptor[]> {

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
            ParcelFileDescriptor[] value, boolean objectWrite) {
        // Unlike IntentArrayConverter, the caller's flags are passed to every element. Each
        // element gets its own null marker.
        p.writeTypedArray(value, wf);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return cls.isArray() && cls.getComponentType() != null && ParcelFileDescriptor.class.isAssignableFrom(
                cls.getComponentType());
    }

    public ParcelFileDescriptor[] readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.createTypedArray(ParcelFileDescriptor.CREATOR);
    }
}
