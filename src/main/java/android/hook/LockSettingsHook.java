/*
 * Registers a handler for each listed ILockSettings method on the lock_settings proxy, each
 * rewriting a user id in the call's arguments. The settings getters and setters, credential
 * checks, strong auth, escrow token and unlock calls all get the rewrite; only the listed names
 * get a handler here.
 */
package android.hook;

/**
 * Proxies the "lock_settings" binder service (lock settings): the caller's user id in its calls
 * becomes the host's.
 */
public class LockSettingsHook extends BinderInterfaceProxy {

    public LockSettingsHook() {
        super("com.android.internal.widget.ILockSettings", "lock_settings");
    }

    @Override
    protected void registerHooks() {
        add("setBoolean", sanitizeUserId);
        add("setLong", sanitizeUserId);
        add("setString", sanitizeUserId);
        add("getBoolean", sanitizeUserId);
        add("getLong", sanitizeUserId);
        add("getString", sanitizeUserId);
        // Credential set, check and verify calls get the same rewrite as the settings calls, so
        // they act on the host's user and not on a guest user id.
        add("setLockCredential", sanitizeUserId);
        add("resetKeyStore", sanitizeUserId);
        add("checkCredential", sanitizeUserId);
        add("verifyCredential", sanitizeUserId);
        add("verifyTiedProfileChallenge", sanitizeUserId);
        add("verifyGatekeeperPasswordHandle", sanitizeUserId);
        add("getCredentialType", sanitizeUserId);
        add("getPinLength", sanitizeUserId);
        add("refreshStoredPinLength", sanitizeUserId);
        add("getHashFactor", sanitizeUserId);
        add("setSeparateProfileChallengeEnabled", sanitizeUserId);
        add("getSeparateProfileChallengeEnabled", sanitizeUserId);
        // In ILockSettings requireStrongAuth takes the reason first and the user id last, which is
        // why it alone gets sanitizeLastUserId.
        add("requireStrongAuth", sanitizeLastUserId);
        add("reportSuccessfulBiometricUnlock", sanitizeUserId);
        add("scheduleNonStrongBiometricIdleTimeout", sanitizeUserId);
        add("userPresent", sanitizeUserId);
        add("getStrongAuthForUser", sanitizeUserId);
        add("hasPendingEscrowToken", sanitizeUserId);
        add("tryUnlockWithCachedUnifiedChallenge", sanitizeUserId);
        add("removeCachedUnifiedChallenge", sanitizeUserId);
        add("addWeakEscrowToken", sanitizeUserId);
        add("removeWeakEscrowToken", sanitizeUserId);
        add("isWeakEscrowTokenActive", sanitizeUserId);
        add("isWeakEscrowTokenValid", sanitizeUserId);
        add("unlockUserKeyIfUnsecured", sanitizeUserId);
    }
}
