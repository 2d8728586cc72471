package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for primitive int[] only. A boxed Integer[] fails the exact class check in accepts.
 */
class IntArrayConverter implements ParcelConverter<int[]> {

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
            int[] value, boolean objectWrite) {
        // Writes a length prefix and then the elements. A null array is written as -1, and
        // createIntArray returns null for it.
        p.writeIntArray(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return int[].class == cls;
    }

    public int[] readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.createIntArray();
    }
}
