/*
 * Gives reflective access to two hidden ApplicationInfo fields: the primary CPU ABI string and the
 * list of shared library infos.
 */
package android.hook;

import android.content.pm.ApplicationInfo;
import android.content.pm.SharedLibraryInfo;

import java.util.List;

/**
 * Mirror of android.content.pm.ApplicationInfo's hidden fields.
 */
public class ApplicationInfoRef {
    public static Class<?> TYPE = ReflectionHelper.bindClass(ApplicationInfoRef.class, ApplicationInfo.class);
    public static RefField<String> primaryCpuAbi;
    public static RefField<List<SharedLibraryInfo>> sharedLibraryInfos;
}
