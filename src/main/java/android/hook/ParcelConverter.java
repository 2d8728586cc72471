package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Reads and writes one declared type of an AIDL argument or result. objectWrite asks for the bare
 * form, with no null marker in front, as hand-written binder proxies write it; the reader must
 * take the same form.
 */
public interface ParcelConverter<T> {

    Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite);

    void write(Parcel p, int wf, Type genericType, Class<?> declType, T value, boolean objectWrite);

    boolean accepts(Class<?> cls);
}
