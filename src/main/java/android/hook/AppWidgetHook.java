/*
 * Stands in for the app widget service binder (IAppWidgetService under "appwidget"): registerHooks
 * maps each widget call to one of the base class's result handlers, and attach can swap the
 * context field of the widget manager. The handler a method gets is chosen by its name and, for
 * two methods, by platform level, so the set of hooked calls differs between releases.
 */
package android.hook;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

public class AppWidgetHook extends BinderInterfaceProxy {


    public AppWidgetHook() {
        super("com.android.internal.appwidget.IAppWidgetService", "appwidget");
    }

    @Override
    public void attach(Context context) throws Throwable {
        // The check uses the package of the context passed in, while the manager whose mContext is
        // replaced comes from getContext(), the proxy's own context.
        if (SandboxEngine.getConfig().isUseRealOpPackage(context.getPackageName())) {
            Context mContext = getContext();
            AppWidgetManager am = (AppWidgetManager) mContext.getSystemService(Context.APPWIDGET_SERVICE);
            FieldInjector.inject(am, "mContext", false);
        }
    }

    @Override
    protected void registerHooks() {
        // Chosen at registration time from the running SDK: on O and later startListening gets
        // returnEmptyInfo, and below O it gets returnNull.
        add("startListening", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? returnEmptyInfo : returnNull);
        add("stopListening", returnZero);
        add("allocateAppWidgetId", returnZero);
        add("deleteAppWidgetId", returnZero);
        add("deleteHost", returnZero);
        add("deleteAllHosts", returnZero);
        add("getAppWidgetViews", returnNull);
        add("getAppWidgetIdsForHost", returnEmptyInts);
        add("createAppWidgetConfigIntentSender", returnNull);
        add("updateAppWidgetIds", returnZero);
        add("updateAppWidgetOptions", returnZero);
        add("getAppWidgetOptions", returnNull);
        add("partiallyUpdateAppWidgetIds", returnZero);
        add("updateAppWidgetProvider", returnZero);
        add("notifyAppWidgetViewDataChanged", returnZero);
        add("getInstalledProvidersForProfile", returnNull);
        add("getAppWidgetInfo", returnNull);
        add("hasBindAppWidgetPermission", returnFalse);
        add("setBindAppWidgetPermission", returnZero);
        add("bindAppWidgetId", returnFalse);
        add("bindRemoteViewsService", returnZero);
        add("unbindRemoteViewsService", returnZero);
        add("getAppWidgetIds", returnEmptyInts);
        add("isBoundWidgetPackage", returnFalse);
        add("noteAppWidgetTapped", returnZero);
        // setAppWidgetHidden is registered only where BuildCompat.isU() holds; elsewhere it has no
        // entry.
        if (BuildCompat.isU()) {
            add("setAppWidgetHidden", returnZero);
        }
    }
}
