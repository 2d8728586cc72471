package android.hook;

import android.app.ApplicationErrorReport;
import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * Converter for ApplicationErrorReport.CrashInfo. readTyped reads back exactly what writeToParcel
 * wrote, so the two sides must stay in step.
 */
class CrashInfoConverter implements ParcelConverter {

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
            ApplicationErrorReport.CrashInfo value, boolean objectWrite) {
        // The value must be non-null. No null marker is written, and readTyped always builds a new
        // CrashInfo from the parcel.
        value.writeToParcel(p, wf);
    }

    @Override
    public void write(Parcel p, int wf, Type genericType, Class declType, Object value, boolean objectWrite) {
        writeTyped(p, wf, genericType, declType, (ApplicationErrorReport.CrashInfo) value, objectWrite);
    }

    @Override
    public boolean accepts(Class cls) {
        return ApplicationErrorReport.CrashInfo.class.isAssignableFrom(cls);
    }

    public ApplicationErrorReport.CrashInfo readTyped(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        return new ApplicationErrorReport.CrashInfo(p);
    }

}
