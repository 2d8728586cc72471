package android.hook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Resolves one method declared on clazz, named by the field or by its Name alias.
 */
public class RefMethodBase<T> {

    /**
     * Set once in the constructor and non-null after it returns.
     */
    protected Method method;
    private final String name;

    public RefMethodBase(Class<?> clazz, Field field) throws NoSuchMethodException {
        Name p = field.getAnnotation(Name.class);
        name = p != null ?  p.a() : field.getName();

        Class<?>[] params = null;
        try {
            params = RefTypes.getParamTypes(field);
        } catch (IllegalArgumentException e) {
            throw new NoSuchMethodException(clazz.getName() + "'s " + name + " parameter type is null");
        }
        // Takes the first name match in getDeclaredMethods order, which is unspecified, so
        // overloads should be pinned with ParamTypes or ParamClassNames. matches is overridable
        // and runs here during construction. That works because name is already assigned.
        if (params == null) {
            // 如果字段没有标注参数类型，那么就采用名称遍历获取
            Method[] methods = clazz.getDeclaredMethods();
            for (Method candidate : methods) {
                if (matches(candidate)) {
                    method = candidate;
                    break;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(name);
            }
        } else {
            // Declared-only lookup, so inherited methods are found by neither path.
            method = clazz.getDeclaredMethod(name, params);
        }
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Subclasses first filter on whether the method is static, then defer to this name check.
     */
    protected boolean matches(Method method) {
        return method.getName().equals(name);
    }

    public Method getMethod() {
        return method;
    }

    public Class<?>[] getParameterTypes() {
        return method.getParameterTypes();
    }
}
