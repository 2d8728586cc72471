/*
 * Typed access to a double instance field. getDouble returns 0 on any failure, and setDouble
 * reports success as a boolean.
 */
package android.hook;

import java.lang.reflect.Field;

public class DoubleField extends RefField {

    public DoubleField(Class clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }

    public Double getDouble(Object receiver) {
        try {
            return field.getDouble(receiver);
        } catch (Exception e) {
        }
        return 0d;
    }

    @Override
    public boolean set(Object receiver, Object value) {
        // A non-Double value fails this cast before the try is reached; a null one unboxes inside
        // it and yields false.
        return setDouble(receiver, (Double) value);
    }

    @Override
    public Object get(Object receiver) {
        return getDouble(receiver);
    }

    public boolean setDouble(Object receiver, Double value) {
        try {
            field.setDouble(receiver, value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
