package android.hook;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for IInterface types. Only the underlying binder crosses the parcel, and readTyped
 * rebuilds an interface of declType from it.
 */
class InterfaceConverter implements ParcelConverter {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class declType, boolean objectWrite) {
        return readTyped(p, wf, genericType, declType, objectWrite);
    }

    public void writeTyped(Parcel p, int wf, Type genericType, Class<?> declType,
            IInterface value, boolean objectWrite) {
        // A null interface is written as a null binder, and readTyped turns that back into null.
        p.writeStrongBinder(value == null ? null : value.asBinder());
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (IInterface) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return IInterface.class.isAssignableFrom(cls);
    }

    public IInterface readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        IBinder binder = p.readStrongBinder();
        if (binder != null) {
            // A registered AidlClass takes precedence. AidlUtils.getInterface is the fallback for
            // types that are not registered.
            AidlClass aidlClass = AidlRegistry.findByClass(declType);
            if (aidlClass != null) {
                return aidlClass.toInterface(binder);
            }
            return AidlUtils.getInterface(declType, binder);
        }
        return null;
    }

}
