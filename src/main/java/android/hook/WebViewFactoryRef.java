/*
 * Binds WebViewFactory's static getUpdateService accessor and its static sWebViewSupported flag
 * for reflective use.
 */
package android.hook;

public class WebViewFactoryRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(WebViewFactoryRef.class, "android.webkit.WebViewFactory");
    public static RefStaticMethod<Object> getUpdateService;
    public static RefStaticField<Boolean> sWebViewSupported;
}
