package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for char and Character, written as an int as AIDL does. Null is written as 0.
 */
class CharConverter implements ParcelConverter<Character> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return (char) p.readInt();
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, Character value, boolean objectWrite) {
        p.writeInt(value == null ? 0 : value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Character.class == cls || char.class == cls;
    }
}
