package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for short and Short, written as an int as AIDL does. Null is written as 0.
 */
class ShortConverter implements ParcelConverter<Short> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return (short) p.readInt();
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, Short value, boolean objectWrite) {
        p.writeInt(value == null ? 0 : value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Short.class == cls || short.class == cls;
    }
}
