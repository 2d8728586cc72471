/*
 * RefStaticField fixed to Integer; get returns null, not 0, on failure.
 */
package android.hook;

import java.lang.reflect.Field;

public class IntStaticField extends RefStaticField<Integer> {

    public IntStaticField(Class<?> clazz, Field field) throws NoSuchFieldException {
        super(clazz, field);
    }
}
