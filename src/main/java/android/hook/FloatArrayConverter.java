package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for primitive float[] only. A boxed Float[] fails the exact class check in accepts.
 */
class FloatArrayConverter implements ParcelConverter<float[]> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return readTyped(p, wf, genericType, declType, objectWrite);
    }

    /**
     * @param p            parcel
     * @param wf           flag
     * @param genericType  通用类型，可能未定义，需要{@code declType}定义。
     * @param declType     字段类型。
     * @param value        要写入的值
     */
    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType,
            float[] value, boolean objectWrite) {
        // Writes a length prefix and then the elements. A null array is written as length -1, and
        // createFloatArray returns null for it.
        p.writeFloatArray(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return float[].class == cls;
    }

    public float[] readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.createFloatArray();
    }

}
