package android.hook;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * Converter for the Parcelable type held in ReflectedTypes.ParcelableType. It is built through the
 * reflected constructor, not a CREATOR.
 */
public class ReflectedParcelableConverter implements ParcelConverter {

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
        // Only the bare form is used. There is no null marker, so the value must be non-null and
        // the read always constructs a new instance.
        value.writeToParcel(p, wf);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (Parcelable) value, objectWrite);
    }

    // Only matches the reflected class, and only when both its type and constructor were resolved.
    @Override
    public boolean accepts(Class cls) {
        if (ReflectedTypes.ParcelableType.TYPE == null || ReflectedTypes.ParcelableType.ctor == null) {
            return false;
        }
        // Names are compared rather than Class objects, so a same-named class from another loader
        // still matches.
        return cls.getName().equals(ReflectedTypes.ParcelableType.TYPE.getName());
    }

    public Parcelable readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        // ctor must consume exactly the bytes that writeToParcel produced.
        return ReflectedTypes.ParcelableType.ctor.newInstance(p);
    }

}
