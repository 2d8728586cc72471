package com.jalsatix.virtual.tool;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names the Google framework apps and services (Play services, the services framework, the Play
 * Store).
 */
public class GoogleFrameworkSupport {
    private static final Set<String> PACKAGES = new HashSet<>(Arrays.asList(
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.gsf.login",
        "com.android.vending"));

    public static boolean isGoogleAppOrService(String packageName) {
        return packageName != null && PACKAGES.contains(packageName);
    }
}
