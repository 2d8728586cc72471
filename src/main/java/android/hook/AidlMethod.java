/*
 * Serialises the arguments and result of one AIDL method to and from a Parcel, using one
 * ParcelConverter per parameter plus one for the return type. initAdapters must run before any
 * read or write, because it fills the converter slots. readArgs and writeArgs mirror each other:
 * rewind, interface token, then each argument in order, skipping the slot that getCallbackIndex
 * names. writeResult writes the exception header and then either the return value or that callback
 * argument. Subclasses change this behaviour through getCallbackIndex, isNullArg and checkAccess.
 */
package android.hook;

import android.os.Parcel;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

public class AidlMethod {

    protected static final String TAG = "x";
    static final boolean DEBUG = false;

    protected final String name;
    protected final Method method;

    private final ParcelConverter<?>[] paramAdapters;
    private ParcelConverter returnAdapter;
    private boolean adaptersReady = false;

    private final int code;

    AidlMethod(int code, Method method) {
        this.name = method.getName();
        this.method = method;
        this.code = code;

        // One slot per declared parameter; each stays null until initAdapters runs.
        paramAdapters = new ParcelConverter[method.getParameterTypes().length];
    }

    /**
     * -1 means no parameter is treated as a callback, so every argument travels in the data parcel
     * and the result travels in the reply.
     */
    public int getCallbackIndex(String descriptor) {
        return -1;
    }

    protected Object readArg(String descriptor, Parcel data, int index, Type argType, Class<?> argClass) throws Throwable {
        // The start position is captured only for the log line, so a failure reports where in the
        // parcel the argument began.
        int start = data.dataPosition();
        try {
            return getParamAdapters()[index].read(data, 0, argType, argClass, isNullArg(descriptor, getName(), index, argType, argClass));
        } catch (Throwable th) {
            SLog.w(TAG, "read error:%s[%d], type=%s, pos=%d\n%s",
                    method.getName(), index, argType, start, SLog.getStackTraceString(th));
            throw th;
        }
    }

    protected Object newDefault(Type argType, Class<?> argClass) {
        try {
            // Stands in for the callback argument on read. Interfaces, primitives and classes
            // without an accessible no-arg constructor give null.
            return argClass.newInstance();
        } catch (Throwable ignored) {
        }
        return null;
    }

    public Method getMethod() {
        return method;
    }

    protected void writeArg(String descriptor, int index, Parcel data, int flags,
                            Type argType, Class<?> argClass, Object argObj) throws Exception {
        ParcelConverter adapter = getParamAdapters()[index];
        if (adapter == null) {
            throw new Exception("don't support aidl type[" + index + "]:" + getParamAdapters()[index]);
        }
        adapter.write(data, flags, argType, argClass, argObj, isNullArg(descriptor, getName(), index, argType, argClass));
    }

    public void writeResult(String descriptor, Parcel reply,
                            int flags, Object result, Exception e, Object[] args) {
        if (reply == null) {
            return;
        }
        // The exception header is left out only when checkAccess returns false; the value that
        // follows is written either way.
        if (checkAccess(descriptor, method.getName())) {
            if (e == null) {
                reply.writeNoException();
            } else {
                reply.writeException(e);
            }
        }
        int callbackIndex = getCallbackIndex(descriptor);

        if (callbackIndex < 0) {
            ParcelConverter adapter = returnAdapter;
            // A void method's adapter accepts Void, so nothing follows the header. This reads
            // returnAdapter directly, so initAdapters must have run first.
            if (!adapter.accepts(Void.class)) {
                adapter.write(reply, flags,
                    method.getGenericReturnType(), method.getReturnType(),
                    result, isNullArg(descriptor, getName(), 0, method.getGenericReturnType(), method.getReturnType()));
            }
        } else {
            // With a callback index, the reply carries that argument instead of the return value,
            // always marked nullable.
            Object arg = args[callbackIndex];
            ParcelConverter adapter = ConverterRegistry.getConverter(method.getParameterTypes()[callbackIndex]);
            adapter.write(reply, flags, method.getGenericParameterTypes()[callbackIndex], method.getParameterTypes()[callbackIndex], arg, true);
        }
        // Rewinds so the reply can be read from its start.
        reply.setDataPosition(0);
    }

    public void writeArgs(String descriptor, Parcel data, int flags, Object[] args) throws Exception {
        data.setDataPosition(0);
        int i = 0;
        data.writeInterfaceToken(descriptor);
        int arrayLen = method.getParameterTypes().length;
        int callbackIndex = getCallbackIndex(descriptor);
        while (i < arrayLen) {
            Type argType = method.getGenericParameterTypes()[i];
            Class<?> argClass = method.getParameterTypes()[i];
            // Example: for parameters (String, IBinder, int) with callbackIndex 1, the parcel
            // holds the token, args[0], then args[2]; args[1] is not written.
            if (callbackIndex < 0 || i != callbackIndex) {
                Object argObj = args[i];
                try {
                    writeArg(descriptor, i, data, flags, argType, argClass, argObj);
                } catch (Throwable th) {
                    SLog.w(TAG, "write error:%s[%d], type=%s, args=%s\n%s",
                            method.getName(), i, argType, Arrays.toString(args), SLog.getStackTraceString(th));
                    throw th;
                }
            }
            i++;
        }
    }

    /**
     * Returns false only when ServiceManagerRef.Stub.TYPE is null, the descriptor is
     * ServiceManagerRef.NAME and the method is getService. Every other call gets an exception
     * header.
     */
    protected boolean checkAccess(String descriptor, String methodName) {
        // getService
        return !(ServiceManagerRef.Stub.TYPE == null
                && ServiceManagerRef.NAME.equals(descriptor)
                && "getService".equals(methodName));
    }

    /**
     * The base class never marks an argument as nullable. This flag is passed as the last argument
     * to each converter.
     */
    protected boolean isNullArg(String descriptor, String methodName, int index, Type type, Class<?> cls) {
        return false;
    }

    public int getCode() {
        return code;
    }

    public void readArgs(String descriptor, Parcel parcel, int flags, Object[] args) throws Throwable {
        parcel.setDataPosition(0);
        parcel.enforceInterface(descriptor);
        int argLength = method.getParameterTypes().length;
        int callbackIndex = getCallbackIndex(descriptor);
        for (int i = 0; i < argLength; i++) {
            Type argType = method.getGenericParameterTypes()[i];
            Class<?> argClass = method.getParameterTypes()[i];
            // The callback slot reads nothing from the parcel, which keeps later arguments aligned
            // with what writeArgs wrote.
            if (callbackIndex < 0 || i != callbackIndex) {
                args[i] = readArg(descriptor, parcel, i, argType, argClass);
            } else {
                args[i] = newDefault(argType, argClass);
            }
        }
    }

    public Object[] newArgs() {
        return new Object[method.getParameterTypes().length];
    }

    void initAdapters() {
        // Idempotent; AidlClass.init calls it once for each method it builds.
        if (adaptersReady) {
            return;
        }
        for (int i = 0; i < paramAdapters.length; i++) {
            paramAdapters[i] = ConverterRegistry.getConverter(method.getParameterTypes()[i]);
        }
        returnAdapter = ConverterRegistry.getConverter(method.getReturnType());
        adaptersReady = true;
    }

    public String getName() {
        return name;
    }

    public Class<?>[] getParameterTypes() {
        return method.getParameterTypes();
    }

    public ParcelConverter<?>[] getParamAdapters() {
        return paramAdapters;
    }

    public ParcelConverter getReturnAdapter() {
        return returnAdapter;
    }

    public Class<?> getReturnType() {
        return method.getReturnType();
    }
}
