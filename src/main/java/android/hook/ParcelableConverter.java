package android.hook;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * Converter for any Parcelable. objectWrite selects the bare form or the typed-object form.
 */
class ParcelableConverter implements ParcelConverter {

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
            Parcelable value, boolean objectWrite) {
        // The reader must use the same objectWrite value. The bare form has no null marker, so it
        // needs a non-null value.
        if (objectWrite) {
            value.writeToParcel(p, wf);
        } else {
            ParcelCompat.writeTypedObjectCompat(p, value, wf);
        }
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (Parcelable) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return Parcelable.class.isAssignableFrom(cls);
    }

    public Parcelable readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        // The creator is looked up from declType, so declType must be a class that has one. An
        // interface or abstract field type has none.
        Parcelable.Creator c = ParcelCompat.getCreator(declType);
        if (objectWrite) {
            return (Parcelable) c.createFromParcel(p);
        }
        return ParcelCompat.readTypedObjectCompat(p, c);
    }

}
