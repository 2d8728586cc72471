package android.hook;

import android.os.Parcel;

import java.io.FileDescriptor;
import java.lang.reflect.Type;

/**
 * Converter for a single FileDescriptor or a subclass. It uses the paired ParcelCompat
 * raw-descriptor helpers, not ParcelFileDescriptor's Parcelable form.
 */
class FileDescriptorConverter implements ParcelConverter {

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
            FileDescriptor value, boolean objectWrite) {
        // Whatever form this helper writes, readRawFileDescriptor must read back, or later fields
        // in the parcel misalign.
        ParcelCompat.writeRawFileDescriptor(p, value);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (FileDescriptor) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return FileDescriptor.class.isAssignableFrom(cls);
    }

    public FileDescriptor readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return ParcelCompat.readRawFileDescriptor(p);
    }

}
