/*
 * Hooks a vendor security permission service only when its interface class exists; otherwise
 * create returns null, so callers must check before using it. Every listed call passes through
 * except checkOplusPermission, whose uid arguments ArgFixer.sanitizeUidArgsReversed rewrites
 * before the real method runs.
 */
package android.hook;

import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Method;

public class SecurityPermissionHook
        extends BinderInterfaceProxy {
    private MethodInvoker oplusPermissionHandler = new MethodInvoker() {

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            ArgFixer.sanitizeUidArgsReversed(args);
            return method.invoke(who, args);
        }
    };
    public static final String SERVICE_NAME = "security_permission";
    private static final String INTERFACE_NAME = "android.os.ISecurityPermissionService";

    /**
     * The constructor is private, so the class-existence check always comes before a hook is
     * built.
     */
    public static SecurityPermissionHook create() {
        if (AidlUtils.classExists(INTERFACE_NAME)) {
            return new SecurityPermissionHook(INTERFACE_NAME);
        } else {
            return null;
        }
    }

    private SecurityPermissionHook(String iname) {
        super(iname, SERVICE_NAME);
        SLog.d(logTag, "init " + SERVICE_NAME + "=" + iname);
    }

    @Override
    protected void registerHooks() {
        add("queryPermissionAsUser", passThrough);
        add("queryPackagePermissionsAsUser", passThrough);
        add("updateCachedPermission", passThrough);
        add("readRecommendPermissions", passThrough);
        add("checkOplusPermission", oplusPermissionHandler);
    }
}
