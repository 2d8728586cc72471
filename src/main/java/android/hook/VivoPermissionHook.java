/*
 * Hooks a vendor permission service under whichever of two interface names exists, then writes its
 * proxy into the manager's default singleton. registerHooks sanitizes uid or package arguments on
 * most check and set calls, passes a few through and answers isStealthModeSensorPrivacyEnabled
 * with returnDefault. inject runs super.inject first, then reads sDefaultVPS from the first of two
 * manager refs that is non-null. It writes getProxyInterface() into that singleton's mInstance and
 * logs a warning when no singleton is found.
 */
package android.hook;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Field;

public class VivoPermissionHook
        extends BinderInterfaceProxy {
    /**
     * The app interface is preferred when both classes exist; null comes back when neither does.
     */
    public static VivoPermissionHook create() {
        if (AidlUtils.classExists(APP_INTERFACE_NAME)) {
            return new VivoPermissionHook(APP_INTERFACE_NAME);
        } else if (AidlUtils.classExists(CLIENT_INTERFACE_NAME)) {
            return new VivoPermissionHook(CLIENT_INTERFACE_NAME);
        }
        return null;
    }

    private static final String CLIENT_INTERFACE_NAME = "com.vivo.services.security.client.IVivoPermissionService";
    private static final String APP_INTERFACE_NAME = "vivo.app.security.IVivoPermissionService";
    private static final String SERVICE_NAME = "vivo_permission_service";

    private VivoPermissionHook(String interfaceName) {
        super(interfaceName, SERVICE_NAME);
        SLog.d(logTag, "init permission_service=" + interfaceName);
    }

    @Override
    protected void registerHooks() {
        add("getAppPermission", passThrough);
        add("setAppPermission", passThrough);
        add("noteStartActivityProcess", passThrough);
        add("checkPermission", sanitizeUidFrom1);
        add("checkLANPermission", sanitizeUidFrom1);
        add("checkBlankPermission", sanitizeUidFrom1);
        add("checkVivoPermission", sanitizeUidFrom1);
        add("checkVivoPermissionWithCB", sanitizeUidFrom1);
        add("checkOnePermission", sanitizePackageAndNext);
        add("setOnePermission", sanitizePackageAndNext);
        add("setOnePermissionExt", sanitizePackageAndNext);
        add("queryByUid", sanitizeUid);
        add("countBydUid", sanitizeUid);
        add("noteScreenShot", sanitizeStringThenUid);
        add("isSensorPrivacyEnabled", sanitizeUid);
        add("isStealthModeSensorPrivacyEnabled", returnDefault);
    }

    @Override
    public void inject() throws Throwable {
        super.inject();
        Object defaultVPS = null;
        // The first non-null ref is used; its get() may still return null, which the branch below
        // handles.
        if (VivoPermissionManagerRef.sDefaultVPS != null) {
            defaultVPS = VivoPermissionManagerRef.sDefaultVPS.get();
        } else if (VivoFrameworkPermissionManagerRef.sDefaultVPS != null) {
            defaultVPS = VivoFrameworkPermissionManagerRef.sDefaultVPS.get();
        }
        if (defaultVPS != null) {
            // A known accessor type gets its mInstance set through SingletonRef. Anything else is
            // treated as an android.util.Singleton and set reflectively.
            if (SingletonRef.TYPE != null && SingletonRef.TYPE.isInstance(defaultVPS)) {
                if (AidlUtils.trySetField(SingletonRef.mInstance, defaultVPS, getProxyInterface())) {
                    SLog.d(logTag, "replace permission_service success");
                }
            } else {
                // In this fallback, mInstance is looked up on android.util.Singleton and made
                // accessible. Any failure, such as a missing class or field or a defaultVPS of
                // another type, is logged as a warning, and inject still returns normally.
                try {
                    Class<?> singClass = Class.forName("android.util.Singleton");
                    Field mInstance = singClass.getDeclaredField("mInstance");
                    mInstance.setAccessible(true);
                    mInstance.set(defaultVPS, getProxyInterface());
                } catch (Throwable e) {
                    SLog.w(logTag, "not found Singleton");
                }
            }
        } else {
            SLog.w(logTag, "not found permission_service");
        }
    }
}
