package android.hook;

import android.content.Intent;
import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for arrays of Intent or its subtypes.
 */
class IntentArrayConverter implements ParcelConverter<Intent[]> {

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
            Intent[] value, boolean objectWrite) {
        // Element flags are always 0 here, not wf. createTypedArray reads back the per-element
        // null markers that writeTypedArray writes.
        p.writeTypedArray(value, 0);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return cls.isArray() && cls.getComponentType() != null && Intent.class.isAssignableFrom(cls.getComponentType());
    }

    public Intent[] readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return p.createTypedArray(Intent.CREATOR);
    }

}
