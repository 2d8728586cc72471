/*
 * Reads properties through SettingsReflect, turning any exception into the caller's default value,
 * which for getProperty is null.
 */
package android.hook;

import android.text.TextUtils;

public class PropertyReader {
    public static int getIntProperty(String key, int defaultValue) {
        try {
            return SettingsReflect.getInt.call(key, Integer.valueOf(defaultValue)).intValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getProperty(String key) {
        try {
            return SettingsReflect.get.call(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPropertyOrDefault(String key, String defaultValue) {
        try {
            return SettingsReflect.get2.call(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean hasProperty(String key) {
        // True only for a non-empty value; a failed read returns null and so counts as absent.
        return !TextUtils.isEmpty(getProperty(key));
    }
}
