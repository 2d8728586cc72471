package android.hook;

import java.lang.reflect.Field;

abstract class RefBase<T> {

    protected final Field field;

    public RefBase(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
    }

    /**
     * Uses the Name alias if present, else the field's own name. Only fields declared
     * directly on clazz are found.
     */
    public RefBase(Class<?> clazz, Field f) throws NoSuchFieldException {
        Name p = f.getAnnotation(Name.class);
        this.field = clazz.getDeclaredField(p != null ? p.a() : f.getName());
        this.field.setAccessible(true);
    }

    public RefBase(Field field) {
        this.field = field;
        if (!field.isAccessible())
            field.setAccessible(true);
    }

    public Class<?> getType() {
        return field.getType();
    }

}
