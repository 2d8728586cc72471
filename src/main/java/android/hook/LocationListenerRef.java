/*
 * Looks up ILocationListener by name and binds its listener callbacks for reflective calls.
 */
package android.hook;

/**
 * Mirror of android.location.ILocationListener across releases: onLocationChanged(Location) up to
 * R, onLocationChangedS for the (List, IRemoteCallback) form from S.
 */
public class LocationListenerRef {
    public static Class<?> TYPE = ReflectionHelper.bindClassByName(LocationListenerRef.class, "android.location.ILocationListener");
    @ParamClassNames(a = {"android.location.Location"})
    public static RefMethod<Void> onLocationChanged;
    /**
     * The Name annotation binds this field to onLocationChanged as well; the two ParamClassNames
     * lists, one Location against a List and an IRemoteCallback, are what tell the two overloads
     * apart.
     */
    @Name(a = "onLocationChanged")
    @ParamClassNames(a = {"java.util.List", "android.os.IRemoteCallback"})
    public static RefMethod<Void> onLocationChangedS;
    public static RefMethod<Void> onProviderEnabled;
    public static RefMethod<Void> onProviderDisabled;
    public static RefMethod<Void> onProviderEnabledChanged;
    public static RefMethod<Void> onStatusChanged;
    public static RefMethod<Void> onRemoved;
    public static RefMethod<Void> onFlushComplete;
}
