/*
 * Binds the packageInfo field of WebViewProviderResponse, typed as PackageInfo, for reflective
 * reads.
 */
package android.hook;

import android.content.pm.PackageInfo;

public class WebViewProviderResponseRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(WebViewProviderResponseRef.class, "android.webkit.WebViewProviderResponse");
    public static RefField<PackageInfo> packageInfo;
}
