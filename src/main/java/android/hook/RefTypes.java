/*
 * Turns ParamTypes or ParamClassNames annotations into the Class array used for getDeclaredMethod
 * and getDeclaredConstructor lookups. Name lists go through findPrimitiveClass, then
 * Class.forName. Class lists have entries from this code's own loader replaced by their TYPE
 * field. Any unresolvable entry becomes IllegalArgumentException, which RefMethodBase and
 * RefConstructor turn into NoSuchMethodException.
 */
package android.hook;

import java.lang.reflect.Field;

class RefTypes {

    static Class<?> findPrimitiveClass(String t) {
        // "[I" is the JVM name of int[], and no other array name is special-cased. An unknown name
        // returns null.
        if (t.equals("[I")) {
            return int[].class;
        } else if (t.equals("int")) {
            return int.class;
        } else if (t.equals("long")) {
            return long.class;
        } else if (t.equals("boolean")) {
            return boolean.class;
        } else if (t.equals("byte")) {
            return byte.class;
        } else if (t.equals("short")) {
            return short.class;
        } else if (t.equals("char")) {
            return char.class;
        } else if (t.equals("float")) {
            return float.class;
        } else if (t.equals("double")) {
            return double.class;
        } else if (t.equals("void")) {
            return void.class;
        }
        return null;
    }

    // 获取'基本类型'的真正 type
    static void resolveTypes(Class<?>[] ps) {
        for (int i = 0; i < ps.length; i++) {
            Class<?> cls = ps[i];
            if (cls == null) {
                throw new IllegalArgumentException("params[" + i + "] is null");
            } else if (cls.getClassLoader() == RefMethod.class.getClassLoader()) {
                try {
                    // Init Wrapper Class
                    Class.forName(cls.getName());
                    // Replace Type To BasicType
                    ps[i] = (Class<?>) cls.getField("TYPE").get(null);
                } catch (Throwable ignore) {
                    throw new RuntimeException(ignore);
                }
            }
        }
    }

    static void resolveTypeNames(Class<?>[] ps, String[] typeNames) {
        for (int i = 0; i < typeNames.length; i++) {
            Class<?> cls = findPrimitiveClass(typeNames[i]);
            if (cls == null) {
                try {
                    // Non-primitive names are loaded and initialised with this class's defining
                    // loader.
                    cls = Class.forName(typeNames[i]);
                } catch (ClassNotFoundException ignored) {
                    throw new IllegalArgumentException("params[" + i + "] is null");
                }
            }
            ps[i] = cls;
        }
    }

    // ParamTypes　参数的类型定义
    static Class<?>[] getParamTypes(Field f) {
        // ParamTypes wins over ParamClassNames. Returns null when neither is present, which callers
        // take as a lookup by name only.
        ParamTypes pt = f.getAnnotation(ParamTypes.class);
        Class<?>[] ps = null;
        if (pt == null) {
            ParamClassNames classNames = f.getAnnotation(ParamClassNames.class);
            if (classNames != null) {
                // The array length follows the name list, so every slot is filled or an exception
                // is thrown.
                ps = new Class<?>[classNames.a().length];
                resolveTypeNames(ps, classNames.a());
            }
        } else {
            ps = pt.a();
            resolveTypes(ps);
        }
        return ps;
    }
}
