/*
 * Constructor handles for building SharedLibraryInfo on different platforms. The parameter lists
 * are given as class names, and each list matches one platform range's signature.
 */
package android.hook;

import android.content.pm.SharedLibraryInfo;

/**
 * Mirror of android.content.pm.SharedLibraryInfo's constructors: ctorS from S (with isNative),
 * ctorQ for Q and R, ctorP for P.
 */
public class SharedLibraryInfoMirror {
    public static Class<?> TYPE = ReflectionHelper.bindClass(SharedLibraryInfoMirror.class, SharedLibraryInfo.class);
    /**
     * ctorS differs from ctorQ only by the trailing boolean.
     */
    @ParamClassNames(a = {"java.lang.String", "java.lang.String", "java.util.List", "java.lang.String", "long", "int", "android.content.pm.VersionedPackage", "java.util.List", "java.util.List", "boolean"})
    public static RefConstructor<SharedLibraryInfo> ctorS;
    @ParamClassNames(a = {"java.lang.String", "java.lang.String", "java.util.List", "java.lang.String", "long", "int", "android.content.pm.VersionedPackage", "java.util.List", "java.util.List"})
    public static RefConstructor<SharedLibraryInfo> ctorQ;
    /**
     * The P form takes five arguments and has a single List after the VersionedPackage.
     */
    @ParamClassNames(a = {"java.lang.String", "long", "int", "android.content.pm.VersionedPackage", "java.util.List"})
    public static RefConstructor<SharedLibraryInfo> ctorP;
}
