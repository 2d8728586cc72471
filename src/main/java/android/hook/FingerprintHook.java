/*
 * Gives BinderInterfaceProxy the fingerprint service's interface descriptor and service name. In
 * registerHooks, each listed method name is paired with one of the base class's shared argument
 * handlers, so adding a method takes only its name and the handler that suits its arguments.
 */
package android.hook;

import android.content.Context;

/**
 * Proxies the "fingerprint" binder service (fingerprint): the caller's package and user id in its
 * calls become the host's.
 */
public class FingerprintHook extends BinderInterfaceProxy {

    public FingerprintHook() {
        super("android.hardware.fingerprint.IFingerprintService", Context.FINGERPRINT_SERVICE, true);
    }

    @Override
    protected void registerHooks() {
        add("createTestSession", proxyIndex0);
        add("getSensorPropertiesInternal", proxyIndex0);
        add("getSensorProperties", proxyIndex0);
        add("cancelAuthentication", proxyIndex0);
        add("cancelFingerprintDetect", proxyIndex0);
        add("cancelAuthenticationFromService", proxyIndex0);
        add("enroll", defaultCallProxy);
        add("remove", sanitizePackageAndLastUserId);
        add("removeAll", defaultCallProxy);
        add("rename", sanitizeLastUserId);
        add("getEnrolledFingerprints", defaultCallProxy);
        add("isHardwareDetectedDeprecated", proxyIndex0);
        add("isHardwareDetected", proxyIndex0);
        add("generateChallenge", sanitizePackageAndLastUserId);
        add("revokeChallenge", sanitizePackageAndLastUserId);
        // The Deprecated name gets defaultCallProxy while the current name below gets
        // sanitizePackageAndLastUserId, so each name keeps its own handler.
        add("hasEnrolledFingerprintsDeprecated", defaultCallProxy);
        add("hasEnrolledFingerprints", sanitizePackageAndLastUserId);
        add("getLockoutModeForUser", sanitizeLastUserId);
        add("invalidateAuthenticatorId", sanitizeLastUserId);
        add("getAuthenticatorId", sanitizeLastUserId);
        add("resetLockout", sanitizeLastUserId);
        add("addLockoutResetCallback", proxyIndex0);
    }
}
