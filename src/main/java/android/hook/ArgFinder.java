package android.hook;

/**
 * Finds binder call arguments by type. A primitive class matches its boxed form, since the
 * arguments of a reflective call arrive boxed. Each lookup gives -1 or null when nothing matches.
 */
public class ArgFinder {

    public static final Object[] EMPTY = new Object[0];
    private static final Class<?>[] PRIMITIVES = {int.class, boolean.class, long.class, float.class,
            double.class, byte.class, short.class, char.class};
    private static final Class<?>[] BOXES = {Integer.class, Boolean.class, Long.class, Float.class,
            Double.class, Byte.class, Short.class, Character.class};

    private ArgFinder() {
    }

    private static boolean matches(Object arg, Class<?> type) {
        if (type == null || arg == null) return false;
        if (type.isPrimitive()) {
            for (int i = 0; i < PRIMITIVES.length; i++) {
                if (PRIMITIVES[i] == type) return BOXES[i].isInstance(arg);
            }
        }
        return type.isInstance(arg);
    }

    /**
     * First index at or after start whose argument is of the type.
     */
    public static int indexOf(Object[] args, Class<?> type, int start) {
        if (args == null) return -1;
        for (int i = Math.max(start, 0); i < args.length; i++) {
            if (matches(args[i], type)) return i;
        }
        return -1;
    }

    public static int indexOfFirst(Object[] args, Class<?> type) {
        return indexOf(args, type, 0);
    }

    /**
     * Last index at or after start whose argument is of the type.
     */
    public static int lastIndexOf(Object[] args, Class<?> type, int start) {
        if (args == null) return -1;
        for (int i = args.length - 1; i >= Math.max(start, 0); i--) {
            if (matches(args[i], type)) return i;
        }
        return -1;
    }

    public static int lastIndexOf(Object[] args, Class<?> type) {
        return lastIndexOf(args, type, 0);
    }

    public static Object findFirst(Object[] args, Class<?> type) {
        int index = indexOfFirst(args, type);
        return index < 0 ? null : args[index];
    }

    /**
     * Index of the first declared parameter type that is exactly the given class.
     */
    public static int indexOfType(Class<?>[] types, Class<?> type) {
        if (types == null) return -1;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) return i;
        }
        return -1;
    }
}
