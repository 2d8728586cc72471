/*
 * Holds reflective handles for PackageParser's constructor, its parsing, its certificate
 * collection and its info generators, and in nested holders for Package's signing details and for
 * SigningDetails itself. Several fields share one real method name through Name, and
 * ParamClassNames picks the overload, so each field stands for exactly one signature. Where two
 * fields name the same method, they differ only in parameter types, not in arity or order.
 */
package android.hook;

import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.util.ArraySet;

import java.security.PublicKey;

/**
 * Mirror of android.content.pm.PackageParser, PackageParser$Package and
 * PackageParser$SigningDetails. The plain generate* members take the PackageUserState of releases
 * before T; the T members take FrameworkPackageUserState. collectCertificates is the instance form
 * before P, collectCertificatesP the static form from P.
 */
public class PackageParserMethods {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(PackageParserMethods.class, "android.content.pm.PackageParser");
    /**
     * Typed as PackageParser so the constructor handle yields a parser instance.
     */
    public static RefConstructor<PackageParser> ctor;
    /**
     * The instance overload taking the APK file and int parse flags.
     */
    @ParamClassNames(a = {"java.io.File", "int"})
    public static RefMethod<PackageParser.Package> parsePackage;
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "int"})
    public static RefMethod<Void> collectCertificates;
    /**
     * Shares its name with collectCertificates; the boolean second parameter, where the other
     * takes an int, selects the other overload.
     */
    @Name(a = "collectCertificates")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "boolean"})
    public static RefStaticMethod<Void> collectCertificatesP;
    /**
     * In each generate* pair the two fields differ only in the user-state parameter, and the T
     * field carries Name so that it binds to the same method name.
     */
    @ParamClassNames(a = {"android.content.pm.PackageParser$Activity", "int", "android.content.pm.PackageUserState", "int"})
    public static RefStaticMethod<Object> generateActivityInfo;
    @Name(a = "generateActivityInfo")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Activity", "int", "android.content.pm.pkg.FrameworkPackageUserState", "int"})
    public static RefStaticMethod<Object> generateActivityInfoT;
    @ParamClassNames(a = {"android.content.pm.PackageParser$Service", "int", "android.content.pm.PackageUserState", "int"})
    public static RefStaticMethod<Object> generateServiceInfo;
    @Name(a = "generateServiceInfo")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Service", "int", "android.content.pm.pkg.FrameworkPackageUserState", "int"})
    public static RefStaticMethod<Object> generateServiceInfoT;
    @ParamClassNames(a = {"android.content.pm.PackageParser$Provider", "int", "android.content.pm.PackageUserState", "int"})
    public static RefStaticMethod<Object> generateProviderInfo;
    @Name(a = "generateProviderInfo")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Provider", "int", "android.content.pm.pkg.FrameworkPackageUserState", "int"})
    public static RefStaticMethod<Object> generateProviderInfoT;
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "int", "android.content.pm.PackageUserState"})
    public static RefStaticMethod<Object> generateApplicationInfo;
    @Name(a = "generateApplicationInfo")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "int", "android.content.pm.pkg.FrameworkPackageUserState"})
    public static RefStaticMethod<Object> generateApplicationInfoT;
    /**
     * The four generatePackageInfo fields differ in the sixth parameter (HashSet, ArraySet or Set)
     * and in the user-state type; "[I" is the JVM binary name for int[].
     */
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "[I", "int", "long", "long", "java.util.HashSet", "android.content.pm.PackageUserState"})
    public static RefStaticMethod<Object> generatePackageInfo;
    @Name(a = "generatePackageInfo")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "[I", "int", "long", "long", "android.util.ArraySet", "android.content.pm.PackageUserState"})
    public static RefStaticMethod<Object> generatePackageInfoLMR1;
    @Name(a = "generatePackageInfo")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "[I", "int", "long", "long", "java.util.Set", "android.content.pm.PackageUserState"})
    public static RefStaticMethod<Object> generatePackageInfoM;
    @Name(a = "generatePackageInfo")
    @ParamClassNames(a = {"android.content.pm.PackageParser$Package", "[I", "int", "long", "long", "java.util.Set", "android.content.pm.pkg.FrameworkPackageUserState"})
    public static RefStaticMethod<Object> generatePackageInfoT;

    /**
     * A separate holder with its own TYPE, because the handle below belongs to the inner class
     * Package, not to PackageParser.
     */
    public static class Package {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(Package.class, "android.content.pm.PackageParser$Package");
        public static RefField<Object> mSigningDetails;
    }

    /**
     * Handles for SigningDetails: its signature arrays, scheme version and public keys, the static
     * UNKNOWN value, and two boolean query methods.
     */
    public static class SigningDetails {
        public static Class<?> TYPE = ReflectionHelper.bindClassByName(SigningDetails.class, "android.content.pm.PackageParser$SigningDetails");
        public static RefField<Signature[]> signatures;
        public static RefField<Integer> signatureSchemeVersion;
        public static RefField<ArraySet<PublicKey>> publicKeys;
        public static RefField<Signature[]> pastSigningCertificates;
        /**
         * Static, so it is read without a SigningDetails instance.
         */
        public static RefStaticField<Object> UNKNOWN;
        public static RefMethod<Boolean> hasPastSigningCertificates;
        public static RefMethod<Boolean> hasSignatures;
    }
}
