package android.hook;

import android.os.Parcel;

import java.io.FileDescriptor;
import java.lang.reflect.Type;

/**
 * Converter for arrays whose component type is FileDescriptor or a subclass. Writing and reading
 * both go through the paired ParcelCompat array helpers.
 */
class FileDescriptorArrayConverter implements ParcelConverter<FileDescriptor[]> {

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
            FileDescriptor[] value, boolean objectWrite) {
        ParcelCompat.writeFileDescriptorArray(p, value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        // The isArray check comes first because getComponentType returns null for a class that is
        // not an array.
        return cls.isArray() && cls.getComponentType() != null
                && FileDescriptor.class.isAssignableFrom(cls.getComponentType());
    }

    public FileDescriptor[] readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return ParcelCompat.readFileDescriptorArray(p);
    }
}
