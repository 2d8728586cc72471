package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for int and Integer. Each value is written as a bare four-byte int.
 */
class IntegerConverter implements ParcelConverter {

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
            Integer value, boolean objectWrite) {
        // Null is written as 0, so a null Integer reads back as 0, not null. There is no separate
        // null marker.
        p.writeInt(value == null ? 0 : value);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (Integer) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return Integer.class == cls || int.class == cls || int.class == cls;
    }


    public Integer readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.readInt();
    }
}
