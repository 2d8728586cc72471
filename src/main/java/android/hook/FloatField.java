/*
 * Typed access to a float instance field. getFloat returns 0 on any failure, and setFloat reports
 * success as a boolean.
 */
package android.hook;

import java.lang.reflect.Field;

public class FloatField extends RefField {

    public FloatField(Class clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }

    public Float getFloat(Object receiver) {
        try {
            return field.getFloat(receiver);
        } catch (Exception e) {
        }
        return 0f;
    }

    @Override
    public boolean set(Object receiver, Object value) {
        // A non-Float value fails this cast before the try is reached; a null one unboxes inside
        // it and yields false.
        return setFloat(receiver, (Float) value);
    }

    @Override
    public Object get(Object receiver) {
        return getFloat(receiver);
    }

    public boolean setFloat(Object receiver, Float value) {
        try {
            field.setFloat(receiver, value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
