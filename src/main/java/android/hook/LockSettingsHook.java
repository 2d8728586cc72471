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
        add("setBoolean", sanitizeArgsTask);
        add("setLong", sanitizeArgsTask);
        add("setString", sanitizeArgsTask);
        add("getBoolean", sanitizeArgsTask);
        add("getLong", sanitizeArgsTask);
        add("getString", sanitizeArgsTask);
        add("setLockCredential", sanitizeArgsTask);
        add("resetKeyStore", sanitizeArgsTask);
        add("checkCredential", sanitizeArgsTask);
        add("verifyCredential", sanitizeArgsTask);
        add("verifyTiedProfileChallenge", sanitizeArgsTask);
        add("verifyGatekeeperPasswordHandle", sanitizeArgsTask);
        add("getCredentialType", sanitizeArgsTask);
        add("getPinLength", sanitizeArgsTask);
        add("refreshStoredPinLength", sanitizeArgsTask);
        add("getHashFactor", sanitizeArgsTask);
        add("setSeparateProfileChallengeEnabled", sanitizeArgsTask);
        add("getSeparateProfileChallengeEnabled", sanitizeArgsTask);
        add("requireStrongAuth", sanitizeArgsComponent);
        add("reportSuccessfulBiometricUnlock", sanitizeArgsTask);
        add("scheduleNonStrongBiometricIdleTimeout", sanitizeArgsTask);
        add("userPresent", sanitizeArgsTask);
        add("getStrongAuthForUser", sanitizeArgsTask);
        add("hasPendingEscrowToken", sanitizeArgsTask);
        add("tryUnlockWithCachedUnifiedChallenge", sanitizeArgsTask);
        add("removeCachedUnifiedChallenge", sanitizeArgsTask);
        add("addWeakEscrowToken", sanitizeArgsTask);
        add("removeWeakEscrowToken", sanitizeArgsTask);
        add("isWeakEscrowTokenActive", sanitizeArgsTask);
        add("isWeakEscrowTokenValid", sanitizeArgsTask);
        add("unlockUserKeyIfUnsecured", sanitizeArgsTask);
    }
}
