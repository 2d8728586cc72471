package android.hook;

import android.os.Parcel;
import android.os.PersistableBundle;

import java.lang.reflect.Type;

/**
 * Converter for PersistableBundle. objectWrite selects Parcel's own bundle format or the
 * typed-object form.
 */
class PersistableBundleConverter implements ParcelConverter {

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
            PersistableBundle value, boolean objectWrite) {
        if (objectWrite) {
            // The two branches write different bytes, so reader and writer must agree on
            // objectWrite.
            p.writePersistableBundle(value);
        } else {
            ParcelCompat.writeTypedObjectCompat(p, value, wf);
        }
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (PersistableBundle) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return PersistableBundle.class.isAssignableFrom(cls);
    }

    public PersistableBundle readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        if (objectWrite) {
            // declType's class loader is passed for reading the bundle's contents.
            return p.readPersistableBundle(declType.getClassLoader());
        }
        return ParcelCompat.readTypedObjectCompat(p, PersistableBundle.CREATOR);
    }

}
