package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for double and Double. Each value is written as a bare eight-byte double with no null
 * marker.
 */
class DoubleConverter implements ParcelConverter {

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
            Double value, boolean objectWrite) {
        // Unboxing needs a non-null value. On the read side, readTyped always returns a boxed
        // number and never null.
        p.writeDouble(value);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (Double) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return Double.class == cls || double.class == cls || double.class == cls;
    }

    public Double readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.readDouble();
    }
}
