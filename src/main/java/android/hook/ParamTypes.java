/*
 * Takes precedence over ParamClassNames. Entries loaded by this code's own class loader are
 * replaced by their static TYPE value.
 */
package android.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于规定使用反射 getDeclaredMethod 或 getDeclaredConstructor 时显式指定构造函数或者方法参数类型
 * */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ParamTypes {
    Class<?>[] a();
}
