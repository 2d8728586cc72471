package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for boolean and Boolean, written as an int as AIDL does. Null is written as false.
 */
class BooleanConverter implements ParcelConverter<Boolean> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.readInt() != 0;
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, Boolean value, boolean objectWrite) {
        p.writeInt(value != null && value ? 1 : 0);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Boolean.class == cls || boolean.class == cls;
    }
}
