package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for byte[]. A null array is written as -1 and reads back as null.
 */
class ByteArrayConverter implements ParcelConverter<byte[]> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.createByteArray();
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, byte[] value, boolean objectWrite) {
        p.writeByteArray(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return byte[].class == cls;
    }
}
