package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for long and Long. Each value is written as a bare eight-byte long with no null
 * marker.
 */
class LongConverter implements ParcelConverter {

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
            Long value, boolean objectWrite) {
        // Unboxing needs a non-null value. On the read side, readTyped always returns a boxed
        // number and never null.
        p.writeLong(value);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (Long) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return Long.class == cls || long.class == cls || long.class == cls;
    }

    public Long readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.readLong();
    }

}
