package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for char[]. A null array is written as -1 and reads back as null.
 */
class CharArrayConverter implements ParcelConverter<char[]> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.createCharArray();
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, char[] value, boolean objectWrite) {
        p.writeCharArray(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return char[].class == cls;
    }
}
