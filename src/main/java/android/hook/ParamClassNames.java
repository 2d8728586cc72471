/*
 * Lists parameter types by name. RefTypes reads it only when ParamTypes is absent.
 */
package android.hook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ParamClassNames {
    String[] a();
}
