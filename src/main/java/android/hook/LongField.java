/*
 * Typed access to a long instance field. getLong returns 0 on any failure, and setLong reports
 * success as a boolean.
 */
package android.hook;

import java.lang.reflect.Field;

public class LongField extends RefField {

    public LongField(Class clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }

    public Long getLong(Object receiver) {
        try {
            return field.getLong(receiver);
        } catch (Exception e) {
        }
        return 0l;
    }

    @Override
    public boolean set(Object receiver, Object value) {
        // A non-Long value fails this cast before the try is reached; a null one unboxes inside it
        // and yields false.
        return setLong(receiver, (Long) value);
    }

    @Override
    public Object get(Object receiver) {
        return getLong(receiver);
    }

    public boolean setLong(Object receiver, Long value) {
        try {
            field.setLong(receiver, value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
