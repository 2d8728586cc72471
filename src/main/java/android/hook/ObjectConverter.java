package android.hook;

import android.os.Parcel;

import java.lang.reflect.Type;

/**
 * 描述 ：对应 Object.class 类型
 */
class ObjectConverter implements ParcelConverter<Object> {

    @Override
    public Object read(Parcel p, int wf, Type genericType, Class<?> declType, boolean objectWrite) {
        // readValue uses the app's class loader to resolve the type tag that writeValue wrote.
        return p.readValue(HostEnvironment.get().getClassLoader());
    }

    /**
     * @param p            parcel
     * @param wf           flag
     * @param genericType  通用类型，可能未定义，需要{@code declType}定义。
     * @param declType     字段类型。
     * @param value        要写入的值
     */
    @Override
    public void write(Parcel p, int wf, Type genericType, Class<?> declType, Object value, boolean objectWrite) {
        p.writeValue(value);
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Object.class.isAssignableFrom(cls);
    }
}
