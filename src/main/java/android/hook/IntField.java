/*
 * Typed access to an int instance field. getInt returns 0 on any failure, and setInt reports
 * success as a boolean.
 */
package android.hook;

import java.lang.reflect.Field;

public class IntField extends RefField {

    public IntField(Class clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }

    public Integer getInt(Object receiver) {
        try {
            return field.getInt(receiver);
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public boolean set(Object receiver, Object value) {
        // A non-Integer value fails this cast before the try is reached; a null one unboxes inside
        // it and yields false.
        return setInt(receiver, (Integer) value);
    }

    @Override
    public Object get(Object receiver) {
        return getInt(receiver);
    }

    public boolean setInt(Object receiver, Integer value) {
        try {
            field.setInt(receiver, value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
