package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for String, which keeps a null.
 */
class StringConverter implements ParcelConverter<String> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.readString();
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, String value, boolean objectWrite) {
        p.writeString(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return String.class == cls;
    }
}
