package android.hook;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Field;

public class VivoPermissionHook
        extends BinderInterfaceProxy {
    /**
     * The app interface name is tried before the client one. Null when neither class exists.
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
        add("checkPermission", sanitizeArgsSlot1);
        add("checkLANPermission", sanitizeArgsSlot1);
        add("checkBlankPermission", sanitizeArgsSlot1);
        add("checkVivoPermission", sanitizeArgsSlot1);
        add("checkVivoPermissionWithCB", sanitizeArgsSlot1);
        add("checkOnePermission", sanitizeArgsDefault);
        add("setOnePermission", sanitizeArgsDefault);
        add("setOnePermissionExt", sanitizeArgsDefault);
        add("queryByUid", sanitizeArgsCount);
        add("countBydUid", sanitizeArgsCount);
        add("noteScreenShot", sanitizeArgsToken);
        add("isSensorPrivacyEnabled", sanitizeArgsCount);
        add("isStealthModeSensorPrivacyEnabled", returnDefault);
    }

    @Override
    public void inject() throws Throwable {
        // Binder-level hooking happens first. The cached default instance is then pointed at the
        // same proxy.
        super.inject();
        Object defaultVPS = null;
        // The default instance comes from whichever ref class exposes sDefaultVPS, app manager
        // first.
        if (VivoPermissionManagerRef.sDefaultVPS != null) {
            defaultVPS = VivoPermissionManagerRef.sDefaultVPS.get();
        } else if (VivoFrameworkPermissionManagerRef.sDefaultVPS != null) {
            defaultVPS = VivoFrameworkPermissionManagerRef.sDefaultVPS.get();
        }
        if (defaultVPS != null) {
            // A known accessor type gets its mInstance set through FieldAccessor. Anything else is
            // treated as an android.util.Singleton and set reflectively.
            if (FieldAccessor.TYPE != null && FieldAccessor.TYPE.isInstance(defaultVPS)) {
                if (AidlUtils.trySetField(FieldAccessor.mInstance, defaultVPS, getProxyInterface())) {
                    SLog.d(logTag, "replace permission_service success");
                }
            } else {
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
