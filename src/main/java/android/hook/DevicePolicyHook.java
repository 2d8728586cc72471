/*
 * Proxies the device policy binder. Most calls go through shared argument handlers from the base
 * class, while getDeviceOwnerComponent is answered locally with a component built from the guest
 * app's package. attach can replace the DevicePolicyManager's mContext when the config asks for
 * the real op package. registerHooks widens the hooked set at O, R, T and U, ending with a large
 * U-only block that uses proxyIndex0 throughout.
 */
package android.hook;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class DevicePolicyHook extends BinderInterfaceProxy {

    /**
     * Same handler as sanitizePackageThenUserId, kept under its own name for getStorageEncryptionStatus.
     */
    protected final MethodInvoker storageEncryptionHook = sanitizePackageThenUserId;

    /**
     * Answers without touching the service. The args are ignored, and the result is a new
     * ComponentName whose package is getAppPackage() and whose class name is the empty string, so
     * callers see the guest package as the device owner.
     */
    protected final MethodInvoker deviceOwnerComponentHook = DevicePolicyHook::invokeGetDeviceOwnerComponent;

    private static Object invokeGetDeviceOwnerComponent(Object who, Method method, Object[] args) throws Throwable {
        return new ComponentName(getAppPackage(), "");
    }

    public DevicePolicyHook() {
        super("android.app.admin.IDevicePolicyManager", android.content.Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    public void attach(Context context) throws Throwable {
        // The gate is keyed on the package of the passed-in context, but the manager itself is
        // fetched from getContext(), not from that context.
        if (SandboxEngine.getConfig().isUseRealOpPackage(context.getPackageName())) {
            Context mContext = getContext();
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            FieldInjector.inject(dpm, "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        // Both of these registrations apply on every release; each later block depends on a
        // BuildCompat check made once, when the hooks are registered.
        add("getStorageEncryptionStatus", storageEncryptionHook);
        add("getDeviceOwnerComponent", deviceOwnerComponentHook);
        if (BuildCompat.isO()) {
            // This spelling, PreCondition, is registered from O on; the T block adds the
            // separately spelled checkProvisioningPrecondition with the same handler.
            add("checkProvisioningPreCondition", proxyIndex0);
        }
        // Password queries carry a trailing user id handled by sanitizeLastUserId;
        // getPasswordMinimumMetrics is added only where BuildCompat.isR() holds.
        add("getPasswordQuality", sanitizeLastUserId);
        if (BuildCompat.isR()) {
            add("getPasswordMinimumMetrics", sanitizeLastUserId);
        }
        if (BuildCompat.isT()) {
            // From T on, acknowledgeNewUserDisclaimer takes sanitizeUserId rather than the
            // trailing-id handler used for the password calls.
            add("acknowledgeNewUserDisclaimer", sanitizeUserId);
            add("checkProvisioningPrecondition", proxyIndex0);
        }
        if (BuildCompat.isU()) {
            // Each entry in this block is registered only when BuildCompat.isU() holds, and always
            // with proxyIndex0. Getters, setters and actions such as lockNow and
            // wipeDataWithReason are all treated alike.
            add("addCrossProfileIntentFilter", proxyIndex0);
            add("addCrossProfileWidgetProvider", proxyIndex0);
            add("addPersistentPreferredActivity", proxyIndex0);
            add("clearCrossProfileIntentFilters", proxyIndex0);
            add("clearPackagePersistentPreferredActivities", proxyIndex0);
            add("clearResetPasswordToken", proxyIndex0);
            add("getAccountTypesWithManagementDisabled", proxyIndex0);
            add("getAccountTypesWithManagementDisabledAsUser", proxyIndex0);
            add("getApplicationExemptions", proxyIndex0);
            add("getAutoTimeEnabled", proxyIndex0);
            add("getAutoTimeZoneEnabled", proxyIndex0);
            add("getCameraDisabled", proxyIndex0);
            add("getCrossProfileWidgetProviders", proxyIndex0);
            add("getCurrentFailedPasswordAttempts", proxyIndex0);
            add("getFinancedDeviceKioskRoleHolder", proxyIndex0);
            add("getLockTaskFeatures", proxyIndex0);
            add("getLockTaskPackages", proxyIndex0);
            add("getMtePolicy", proxyIndex0);
            add("getOrganizationName", proxyIndex0);
            add("getPermittedInputMethods", proxyIndex0);
            add("getRequiredPasswordComplexity", proxyIndex0);
            add("getShortSupportMessage", proxyIndex0);
            add("getUserControlDisabledPackages", proxyIndex0);
            add("getUserRestrictions", proxyIndex0);
            add("getUserRestrictionsGlobally", proxyIndex0);
            add("getWifiMacAddress", proxyIndex0);
            add("getWifiSsidPolicy", proxyIndex0);
            add("hasManagedProfileCallerIdAccess", proxyIndex0);
            add("hasManagedProfileContactsAccess", proxyIndex0);
            add("installUpdateFromFile", proxyIndex0);
            add("isActivePasswordSufficient", proxyIndex0);
            add("isDeviceFinanced", proxyIndex0);
            add("isResetPasswordTokenActive", proxyIndex0);
            add("isStatusBarDisabled", proxyIndex0);
            add("isUninstallBlocked", proxyIndex0);
            add("lockNow", proxyIndex0);
            add("removeCrossProfileWidgetProvider", proxyIndex0);
            add("resetPasswordWithToken", proxyIndex0);
            add("setAccountManagementDisabled", proxyIndex0);
            add("setApplicationExemptions", proxyIndex0);
            add("setAutoTimeEnabled", proxyIndex0);
            add("setAutoTimeZoneEnabled", proxyIndex0);
            add("setCameraDisabled", proxyIndex0);
            add("setCommonCriteriaModeEnabled", proxyIndex0);
            add("setConfiguredNetworksLockdownState", proxyIndex0);
            add("setDefaultSmsApplication", proxyIndex0);
            add("setFactoryResetProtectionPolicy", proxyIndex0);
            add("setKeyguardDisabledFeatures", proxyIndex0);
            add("setLockTaskFeatures", proxyIndex0);
            add("setLockTaskPackages", proxyIndex0);
            add("setMaximumFailedPasswordsForWipe", proxyIndex0);
            add("setMaximumTimeToLock", proxyIndex0);
            add("setMinimumRequiredWifiSecurityLevel", proxyIndex0);
            add("setMtePolicy", proxyIndex0);
            add("setOrganizationName", proxyIndex0);
            add("setPasswordExpirationTimeout", proxyIndex0);
            add("setPermittedInputMethods", proxyIndex0);
            add("setProfileOwner", proxyIndex0);
            add("setRequiredPasswordComplexity", proxyIndex0);
            add("setRequiredStrongAuthTimeout", proxyIndex0);
            add("setResetPasswordToken", proxyIndex0);
            add("setScreenCaptureDisabled", proxyIndex0);
            add("setShortSupportMessage", proxyIndex0);
            add("setStatusBarDisabled", proxyIndex0);
            add("setSystemUpdatePolicy", proxyIndex0);
            add("setTime", proxyIndex0);
            add("setTimeZone", proxyIndex0);
            add("setTrustAgentConfiguration", proxyIndex0);
            add("setUserControlDisabledPackages", proxyIndex0);
            add("setUserRestrictionGlobally", proxyIndex0);
            add("setWifiSsidPolicy", proxyIndex0);
            add("wipeDataWithReason", proxyIndex0);
        }
    }
}
