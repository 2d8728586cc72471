package android.hook;

import android.os.Parcel;
import android.text.TextUtils;

import java.lang.reflect.Type;

/**
 * Converter for CharSequence, styled text kept. As AIDL writes it, an int marker comes first: 0
 * for null, 1 for a value.
 */
class CharSequenceConverter implements ParcelConverter<CharSequence> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        if (p.readInt() == 0) {
            return null;
        }
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, CharSequence value, boolean objectWrite) {
        if (value == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            TextUtils.writeToParcel(value, p, wf);
        }
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return CharSequence.class.isAssignableFrom(cls);
    }
}
