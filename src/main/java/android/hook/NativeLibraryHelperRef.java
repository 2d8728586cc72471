/*
 * Binds NativeLibraryHelper's static copyNativeBinaries and findSupportedAbi, whose parameter
 * lists name the nested Handle reference class first. The nested class binds Handle's create(File)
 * factory and its extractNativeLibs flag. That binding runs only when the nested class itself is
 * initialized.
 */
package android.hook;

import java.io.File;

public class NativeLibraryHelperRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(NativeLibraryHelperRef.class, "com.android.internal.content.NativeLibraryHelper");
    @ParamTypes(a = {NativeLibraryHandleRef.class, File.class, String.class})
    public static RefStaticMethod<Integer> copyNativeBinaries;
    @ParamTypes(a = {NativeLibraryHandleRef.class, String[].class})
    public static RefStaticMethod<Integer> findSupportedAbi;

    public static class NativeLibraryHandleRef {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(NativeLibraryHandleRef.class, "com.android.internal.content.NativeLibraryHelper$Handle");
        @ParamTypes(a = {File.class})
        public static RefStaticMethod<Object> create;
        public static BooleanField extractNativeLibs;
    }
}
