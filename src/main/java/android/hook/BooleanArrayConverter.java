package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for boolean[]. A null array is written as -1 and reads back as null.
 */
class BooleanArrayConverter implements ParcelConverter<boolean[]> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.createBooleanArray();
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, boolean[] value, boolean objectWrite) {
        p.writeBooleanArray(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return boolean[].class == cls;
    }
}
