/*
 * Small helpers that find the package an Intent targets and compare two intents field by field.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Objects;

public class IntentUtils {

    public static final int REQUEST_CODE = 195;

    /**
     * The explicit package wins over the component; null when neither is set or the intent is
     * null.
     */
    public static String getTargetPackage(Intent intent) {
        if (intent == null) {
            return null;
        }
        String pkg = intent.getPackage();
        if (pkg != null) {
            return pkg;
        }
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            return componentName.getPackageName();
        }
        return null;
    }

    /**
     * If either intent is null they count as the same. Otherwise action, data, type, resolved
     * package, component and categories must all match; extras and flags are not compared.
     * Example: an intent with only setPackage("a") and one with component a/.X have equal packages
     * but unequal components, so the result is false.
     */
    public static boolean isSameIntent(Intent first, Intent second) {
        if (first == null || second == null)
            return true;

        if (!Objects.equals(first.getAction(), second.getAction()))
            return false;

        if (!Objects.equals(first.getData(), second.getData()))
            return false;

        if (!Objects.equals(first.getType(), second.getType()))
            return false;

        // The package falls back to the component's package so that explicit-package and
        // explicit-component intents for one app compare equal at this step.
        String p1 = first.getPackage();
        if (p1 == null && first.getComponent() != null)
            p1 = first.getComponent().getPackageName();

        String p2 = second.getPackage();
        if (p2 == null && second.getComponent() != null)
            p2 = second.getComponent().getPackageName();

        if (!Objects.equals(p1, p2))
            return false;

        if (!Objects.equals(first.getComponent(), second.getComponent()))
            return false;

        if (!Objects.equals(first.getCategories(), second.getCategories()))
            return false;

        return true;
    }

}
