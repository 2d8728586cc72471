package android.hook;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * Converter for arrays whose component type is Parcelable or a subtype.
 */
class ParcelableArrayConverter implements ParcelConverter<Parcelable[]> {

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
            Parcelable[] value, boolean objectWrite) {
        // writeTypedArray writes no class names, so the reader must know the concrete element type
        // to find its creator.
        p.writeTypedArray(value, wf);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return cls.isArray() && cls.getComponentType() != null && Parcelable.class.isAssignableFrom(cls.getComponentType());
    }

    public Parcelable[] readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        // The creator comes from the component type when declType is an array, and from declType
        // itself otherwise.
        return (Parcelable[]) p.createTypedArray((Parcelable.Creator) (declType.isArray() && declType.getComponentType() != null
                ? ParcelCompat.getCreator(declType.getComponentType())
                : ParcelCompat.getCreator(declType)));
    }
}
