package android.hook;

import android.content.Intent;
import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for Intent and subclasses. objectWrite selects the bare form or the typed-object form.
 */
class IntentConverter implements ParcelConverter {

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
            Intent value, boolean objectWrite) {
        // Reader and writer must get the same objectWrite value. The bare form has no null marker
        // and the typed form does, so a mismatch misaligns the parcel.
        if (objectWrite) {
            // The bare form needs a non-null value.
            value.writeToParcel(p, 0);
        } else {
            ParcelCompat.writeTypedObjectCompat(p, value, 0);
        }
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (Intent) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return Intent.class.isAssignableFrom(cls);
    }

    public Intent readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return objectWrite ? Intent.CREATOR.createFromParcel(p)
                : ParcelCompat.readTypedObjectCompat(p, Intent.CREATOR);
    }
}
