/*
 * Binds getCurrentWebViewPackageName and waitForAndGetProvider on the IWebViewUpdateService
 * interface, for calls on a service instance.
 */
package android.hook;

public class WebViewUpdateServiceRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(WebViewUpdateServiceRef.class, "android.webkit.IWebViewUpdateService");
    public static RefMethod<String> getCurrentWebViewPackageName;
    public static RefMethod<Object> waitForAndGetProvider;
}
