/*
 * Holds one process-wide record of the guest and host package names, and from them builds or
 * recognises the names of the numbered stub components, authorities and processes. init must run
 * before any name check, because the checks prefix-match against those two fields. The bridge
 * provider stored here is the one ShadowContentProvider.call forwards every request to.
 */
package com.jalsatix.virtual.proxy;

import android.text.TextUtils;

import java.util.Locale;

public class BridgeManager {
    /**
     * Public and mutable, and its default of 100 matches the P0 to P99 stub subclasses.
     */
    public static int PROXY_COUNT = 100;

    public static String PROXY_ACTIVITY = ShadowActivity.class.getName();
    public static String PROXY_DIALOG_ACTIVITY = ShadowDialogActivity.class.getName();
    public static String PROXY_SERVICE = ShadowService.class.getName();
    /**
     * Joins a package name and an index into an authority: package a.b with index 5 gives
     * a.b.virtual_stub_5.
     */
    private static String stubPrefix = ".virtual_stub_";

    private static BridgeManager instance;
    private String packageName;
    private String hostPackageName;
    private IBridgeProvider provider;

    public static BridgeManager get() {
        if (instance == null) {
            synchronized (BridgeManager.class) {
                if (instance == null) {
                    instance = new BridgeManager();
                }
            }
        }
        return instance;
    }

    public static int getProxyCount() {
        return PROXY_COUNT;
    }

    public int getBridgeProcessIndex(String processName) {
        if (processName == null) {
            return -1;
        }

        // Takes the last ":p", so a.b:x:p3 yields 3, and a suffix after it that holds a non-digit
        // gives -1.
        int index = processName.lastIndexOf(":p");
        if (index < 0) {
            return -1;
        }

        // Requires init to have run first, because a null prefix makes startsWith throw
        // NullPointerException.
        if (!processName.startsWith(packageName)
                && !processName.startsWith(hostPackageName)) {
            return -1;
        }

        String index_str = processName.substring(index + 2);
        if (TextUtils.isDigitsOnly(index_str)) {
            return Integer.parseInt(index_str);
        }

        return -1;
    }

    public String getBridgeProcessName(String processName, int index) {
        return String.format(Locale.US, "%s:p%d", processName, index);
    }

    public IBridgeProvider getProvider() {
        return provider;
    }

    /**
     * Host and guest authorities use one naming scheme, which is why isProviderAuthority accepts
     * either prefix.
     */
    public String getProviderAuthority(boolean isHostAuthor, int index) {
        return String.format(Locale.ENGLISH, "%s%s%d",
                isHostAuthor ? hostPackageName : packageName, stubPrefix, index);
    }

    /**
     * "$P" matches the binary name of a nested class, so index 3 gives the name Class.getName
     * reports for ShadowActivity's nested class P3.
     */
    public String getStubActivityName(int index) {
        return String.format(Locale.ENGLISH, "%s$P%d", PROXY_ACTIVITY, index);
    }

    public String getStubDialogName(int index) {
        return String.format(Locale.ENGLISH, "%s$P%d", PROXY_DIALOG_ACTIVITY, index);
    }

    public String getStubServiceName(int index) {
        return String.format(Locale.ENGLISH, "%s$P%d", PROXY_SERVICE, index);
    }

    public void init(String packageName, String hostPackageName) {
        this.packageName = packageName;
        this.hostPackageName = hostPackageName;
    }

    public boolean isBridgeProcess(String processName) {
        return getBridgeProcessIndex(processName) >= 0;
    }

    /**
     * Only the prefix is checked and the index after it is not validated; null gives false.
     */
    public boolean isProviderAuthority(String authority) {
        return authority != null && (
                authority.startsWith(packageName + stubPrefix)
                        || authority.startsWith(hostPackageName + stubPrefix));
    }

    public boolean isStubActivity(String activityName) {
        return activityName != null && activityName.startsWith(PROXY_ACTIVITY + "$P");
    }

    public void setProvider(IBridgeProvider provider) {
        this.provider = provider;
    }
}
