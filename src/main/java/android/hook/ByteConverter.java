/*
 * Reads and writes a single byte with Parcel's byte calls, and serves both byte and Byte
 * declarations.
 */
package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for byte and Byte. Null is written as 0.
 */
class ByteConverter implements ParcelConverter<Byte> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.readByte();
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, Byte value, boolean objectWrite) {
        // A null Byte cannot be unboxed, so it is written as 0, and reading it back gives 0, not
        // null.
        p.writeByte(value == null ? 0 : value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Byte.class == cls || byte.class == cls;
    }
}
