/*
 * Typed access to a boolean instance field resolved through RefBase. getBoolean returns false on
 * any failure, and setBoolean reports success as a boolean.
 */
package android.hook;

import java.lang.reflect.Field;

public class BooleanField extends RefField {

    public BooleanField(Class clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }

    public Boolean getBoolean(Object receiver) {
        try {
            return field.getBoolean(receiver);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean set(Object receiver, Object value) {
        // A non-Boolean value fails this cast before the try is reached; a null one unboxes inside
        // it and yields false.
        return setBoolean(receiver, (Boolean) value);
    }

    @Override
    public Object get(Object receiver) {
        return getBoolean(receiver);
    }

    public boolean setBoolean(Object receiver, Boolean value) {
        try {
            field.setBoolean(receiver, value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
