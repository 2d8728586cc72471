package android.hook;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderRequest;
import android.os.SystemClock;

import com.jalsatix.virtual.core.api.VLocationManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

/**
 * Proxies the "location" binder service. While fake location is on for the app, the guest's
 * listeners, callbacks and pending intents are not handed to the real service: they get the
 * sandbox's location for the app at once (none while none is set), last-location queries answer
 * it and providers report enabled. Otherwise the caller's package is rewritten and the call goes
 * on.
 */
public class LocationManagerHook extends BinderInterfaceProxy {

    public LocationManagerHook() {
        super("android.location.ILocationManager", Context.LOCATION_SERVICE);
    }

    /**
     * The app's fake location as a fresh fix of the asked provider (gps when none is named), or
     * null when none is set.
     */
    private static Location getFakeLocation(Object[] args) {
        Location location = VLocationManager.get().getLocation(getAppUserId(), getAppPackage());
        if (location == null) {
            return null;
        }
        location = new Location(location);
        Object provider = args.length > 0 ? args[0] : null;
        location.setProvider(provider instanceof String ? (String) provider : LocationManager.GPS_PROVIDER);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static Object findArg(Object[] args, Class<?> type) {
        return type != null ? ArgFinder.findFirst(args, type) : null;
    }

    protected final MethodInvoker lastLocationInvoker = (who, method, args) -> {
        if (isFakeLocationEnable()) {
            return getFakeLocation(args);
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    protected final MethodInvoker currentLocationInvoker = (who, method, args) -> {
        if (isFakeLocationEnable()) {
            Object callback = findArg(args, LocationCallbackRef.TYPE);
            Location location = getFakeLocation(args);
            if (callback != null && location != null) {
                new LocationHook(callback).onLocation(location);
            }
            return null;
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    protected final MethodInvoker registerListenerInvoker = (who, method, args) -> {
        if (isFakeLocationEnable()) {
            Object listener = findArg(args, LocationListenerRef.TYPE);
            Location location = getFakeLocation(args);
            if (listener != null && location != null) {
                new LocationListenerHook(listener).onLocationChanged(location);
            }
            PendingIntent pendingIntent = (PendingIntent) ArgFinder.findFirst(args, PendingIntent.class);
            if (pendingIntent != null && location != null) {
                pendingIntent.send(getContext(), 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
            }
            return null;
        }
        ArgFixer.sanitizePackageArgs(args);
        return method.invoke(who, args);
    };

    protected final MethodInvoker flushInvoker = (who, method, args) -> {
        Object listener = findArg(args, LocationListenerRef.TYPE);
        if (isFakeLocationEnable() && listener != null) {
            new LocationListenerHook(listener).onFlushComplete((Integer) args[args.length - 1]);
            return null;
        }
        return method.invoke(who, args);
    };

    /**
     * While the sandbox serves the location, the guest's requests reach no real provider, so the
     * listener hears that the provider has no request.
     */
    protected final MethodInvoker providerRequestInvoker = (who, method, args) -> {
        if (isFakeLocationEnable()) {
            new ProviderRequestHook(args[0]).onProviderRequestChanged(LocationManager.GPS_PROVIDER, ProviderRequest.EMPTY_REQUEST);
            return null;
        }
        return method.invoke(who, args);
    };

    protected final MethodInvoker enabledInvoker = (who, method, args) -> {
        if (isFakeLocationEnable()) {
            return true;
        }
        ArgFixer.sanitizeUserIdArgsReversed(args);
        return method.invoke(who, args);
    };

    @Override
    protected void registerHooks() {
        add("getLastLocation", lastLocationInvoker);
        add("requestLocationUpdates", registerListenerInvoker);
        add("registerLocationListener", registerListenerInvoker);
        add("registerLocationPendingIntent", registerListenerInvoker);
        add("requestListenerFlush", flushInvoker);
        add("isProviderEnabledForUser", enabledInvoker);
        add("isLocationEnabledForUser", enabledInvoker);
        add("requestGeofence", proxyIndex0);
        add("registerGnssStatusCallback", proxyIndex0);
        add("registerGnssNmeaCallback", proxyIndex0);
        add("addGnssMeasurementsListener", proxyIndex0);
        add("addGnssNavigationMessageListener", proxyIndex0);
        add("addGnssAntennaInfoListener", proxyIndex0);
        add("startGnssBatch", proxyIndex0);
        add("isProviderPackage", proxyIndex0);
        if (BuildCompat.isS()) {
            // before S it answered a boolean and took the callback in another place
            add("getCurrentLocation", currentLocationInvoker);
            add("addProviderRequestListener", providerRequestInvoker);
        }
    }
}
