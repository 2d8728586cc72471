package android.hook;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.lang.reflect.Type;

/**
 * Converter for a single ParcelFileDescriptor or a subclass, matched by subtype.
 */
class ParcelFileDescriptorConverter implements ParcelConverter {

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
            ParcelFileDescriptor value, boolean objectWrite) {
        // The typed-object form is always used, whatever objectWrite is. readTyped reads the same
        // form, so objectWrite is ignored on both sides.
        ParcelCompat.writeTypedObjectCompat(p, value, wf);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (ParcelFileDescriptor) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return ParcelFileDescriptor.class.isAssignableFrom(cls);
    }

    public ParcelFileDescriptor readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return ParcelCompat.readTypedObjectCompat(p, ParcelFileDescriptor.CREATOR);
    }

}
