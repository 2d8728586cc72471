package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for void results: nothing crosses the parcel.
 */
class VoidConverter implements ParcelConverter<Object> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return null;
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, Object value, boolean objectWrite) {
        // a void result has nothing to write
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return void.class == cls || Void.class == cls;
    }
}
