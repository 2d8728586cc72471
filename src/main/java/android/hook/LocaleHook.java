/*
 * Proxies the locale manager binder. Locale reads get their package and user arguments fixed, and
 * locale writes are registered with returnZero.
 */
package android.hook;

import android.content.Context;

import com.jalsatix.virtual.tool.compat.BuildCompat;

public class LocaleHook extends BinderInterfaceProxy {

    public static final String LOCALE_SERVICE = "locale";

    public LocaleHook() {
        super("android.app.ILocaleManager", LOCALE_SERVICE);
    }

    /**
     * The body is empty, so unlike the other hooks no manager field is replaced for this service.
     */
    @Override
    public void attach(Context context) throws Throwable {
    }

    @Override
    protected void registerHooks() {
        add("getApplicationLocales", sanitizePackageThenUserId);
        // Setters are answered by returnZero, and getters go through sanitizePackageThenUserId.
        add("setApplicationLocales", returnZero);
        if (BuildCompat.isU()) {
            add("getOverrideLocaleConfig", sanitizePackageThenUserId);
            add("setOverrideLocaleConfig", returnZero);
        }
    }
}
