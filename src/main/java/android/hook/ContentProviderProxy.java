/*
 * Wraps a provider handed to a guest so that its IContentProvider calls reach an IProviderProxy.
 * wrap chooses that proxy from the authority: call log, contacts, or media store, or any provider
 * of a system package. It then returns a dynamic Proxy of IContentProvider whose invoke builds a
 * MethodHandler for each call. Each logical parameter is located as an offset from the call's Uri
 * argument, so arguments placed before the Uri do not shift them. Default methods, calls without
 * arguments and method names not listed go straight to the real provider.
 */
package android.hook;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.jalsatix.virtual.core.Constants;
import com.jalsatix.virtual.core.callbacks.IProviderProxy;
import com.jalsatix.virtual.core.callbacks.IProviderProxy.MethodHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * A system provider as a guest gets it (AppProcessHook's getContentProvider): each IContentProvider
 * call goes to the IProviderProxy of its authority as a MethodHandler, with the logical parameters
 * mapped onto the call's arguments (a selection in a query Bundle included), so the proxy can read
 * and edit them and run the real call.
 */
public class ContentProviderProxy implements InvocationHandler {
    /**
     * The authority the wrapper was made for, handed to every MethodHandler.
     */
    private final String authority;
    /**
     * The real IContentProvider, reached by pass-through calls and by the handlers.
     */
    private final IInterface provider;
    private final IProviderProxy proxy;

    private ContentProviderProxy(String authority, IInterface provider, IProviderProxy proxy) {
        this.authority = authority;
        this.provider = provider;
        this.proxy = proxy;
    }

    /** The IProviderProxy for a provider of packageName under authority, null for one the sandbox leaves alone. */
    static IProviderProxy proxyFor(String authority, String packageName) {
        if (CallLog.AUTHORITY.equals(authority)) {
            return new CallLogProxy();
        }
        // The plain "contacts" authority of the older Contacts API is routed to ContactsProxy too.
        if (ContactsContract.AUTHORITY.equals(authority) || "contacts".equals(authority)) {
            return new ContactsProxy();
        }
        if (MediaStore.AUTHORITY.equals(authority)) {
            return new MediaStoreProxy();
        }
        // Any other authority is wrapped only when its package counts as a system provider; null
        // means it is left unwrapped.
        return Constants.isSystemProvider(packageName) ? new SimpleProviderProxy() : null;
    }

    /** The provider (an IContentProvider) behind its authority's IProviderProxy, or itself when none applies. */
    public static IInterface wrap(String authority, String packageName, IInterface provider) {
        // A null provider gets no proxy, so wrap returns null itself.
        IProviderProxy proxy = provider != null ? proxyFor(authority, packageName) : null;
        if (proxy == null) {
            return provider;
        }
        Class<?> type = ContentProviderRef.TYPE;
        // The dynamic proxy implements only IContentProvider, loaded through that interface's own
        // class loader.
        return (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                new ContentProviderProxy(authority, provider, proxy));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        // Proxy hands invoke null args for a method with no parameters, so these calls never reach
        // the Uri lookup below.
        if (method.isDefault() || args == null) {
            return passThrough(method, args);
        }
        Class<?>[] types = method.getParameterTypes();
        // Index of the first Uri parameter; most cases below count from it. For example, with the
        // Uri at 1, the projection is at 2 and the query Bundle or selection at 3.
        int u = ArgFinder.indexOfType(types, Uri.class);
        MethodHandler h = new MethodHandler(authority, method, provider, args);
        switch (method.getName()) {
            case "query":
                // In the Bundle form, selection, selection args and sort order are read from the
                // Bundle at u+2, marked by OR-ing each INDEX_QUERY_ARG flag with that position.
                if (types[u + 2] == Bundle.class) {
                    h.setParams(u, u + 1, MethodHandler.INDEX_QUERY_ARG_SQL_SELECTION | (u + 2),
                            MethodHandler.INDEX_QUERY_ARG_SQL_SELECTION_ARGS | (u + 2), MethodHandler.INDEX_QUERY_ARG_SQL_SORT_ORDER | (u + 2));
                } else {
                    // In the older form the five logical parameters are the plain arguments from
                    // the Uri onward: uri, projection, selection, selectionArgs, sortOrder.
                    h.setParams(u, u + 1, u + 2, u + 3, u + 4);
                }
                return proxy.query(h, h.get(0), h.get(1), h.get(2), h.get(3), h.get(4));
            case "delete":
                setSelectionParams(h, types, u, u + 1);
                return proxy.delete(h, h.get(0), h.get(1), h.get(2));
            case "update":
                setSelectionParams(h, types, u, u + 1, u + 2);
                return proxy.update(h, h.get(0), h.get(1), h.get(2), h.get(3));
            case "insert":
                // The third logical parameter is given as -1 when no parameter follows the values.
                h.setParams(u, u + 1, types.length > u + 2 ? u + 2 : -1);
                return proxy.insert(h, h.get(0), h.get(1), h.get(2));
            case "bulkInsert":
                h.setParams(u, u + 1);
                return proxy.bulkInsert(h, h.get(0), (ContentValues[]) h.get(1));
            case "call": {
                // For call, the positions come from the extras Bundle: with extras at 5, the
                // method name is at 3 and the arg at 4.
                int extras = ArgFinder.indexOfType(types, Bundle.class);
                h.setParams(extras - 2, extras - 1, extras);
                return proxy.call(h, h.get(0), h.get(1), h.get(2));
            }
            case "applyBatch":
                // applyBatch has one logical parameter, the ArrayList of operations.
                h.setParams(ArgFinder.indexOfType(types, ArrayList.class));
                return proxy.applyBatch(h, h.get(0));
            case "openFile":
                h.setParams(u, u + 1);
                return proxy.openFile(h, h.get(0), h.get(1));
            case "openAssetFile":
                h.setParams(u, u + 1);
                return proxy.openAssetFile(h, h.get(0), h.get(1));
            case "openTypedAssetFile":
                h.setParams(u, u + 1, u + 2);
                return proxy.openTypedAssetFile(h, h.get(0), h.get(1), h.get(2));
            case "getType":
                h.setParams(u);
                return proxy.getType(h, h.get(0));
            case "getStreamTypes":
                h.setParams(u, u + 1);
                return proxy.getStreamTypes(h, h.get(0), h.get(1));
            case "getTypeAsync":
                h.setParams(u, u + 1);
                // The async forms give the caller nothing back, so invoke returns null once the
                // proxy has handled them.
                proxy.getTypeAsync(h, h.get(0), h.get(1));
                return null;
            case "getTypeAnonymousAsync":
                h.setParams(u, u + 1);
                proxy.getTypeAnonymousAsync(h, h.get(0), h.get(1));
                return null;
            case "canonicalize":
                h.setParams(u);
                return proxy.canonicalize(h, h.get(0));
            case "canonicalizeAsync":
                h.setParams(u, u + 1);
                proxy.canonicalizeAsync(h, h.get(0), h.get(1));
                return null;
            case "uncanonicalize":
                h.setParams(u);
                return proxy.uncanonicalize(h, h.get(0));
            case "refresh":
                h.setParams(u, u + 1);
                return proxy.refresh(h, h.get(0), h.get(1));
            default:
                return passThrough(method, args);
        }
    }

    /** The parameters before the selection, then the selection and its arguments, in a Bundle (Q's forms) or as they are. */
    private static void setSelectionParams(MethodHandler h, Class<?>[] types, int... before) {
        // The selection starts right after the last fixed parameter. For update with u = 1, before
        // = {1,2,3} and at = 4. A Bundle at 4 gives {1,2,3,SEL|4,ARGS|4}; otherwise the result is
        // {1,2,3,4,5}.
        int at = before[before.length - 1] + 1;
        int[] params = new int[before.length + 2];
        System.arraycopy(before, 0, params, 0, before.length);
        boolean inBundle = types[at] == Bundle.class;
        params[before.length] = inBundle ? MethodHandler.INDEX_QUERY_ARG_SQL_SELECTION | at : at;
        params[before.length + 1] = inBundle ? MethodHandler.INDEX_QUERY_ARG_SQL_SELECTION_ARGS | at : at + 1;
        h.setParams(params);
    }

    private Object passThrough(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(provider, args);
        } catch (InvocationTargetException e) {
            // Rethrows the provider's own exception, such as a RemoteException, in place of the
            // reflection wrapper, so callers see what a direct call would throw.
            throw e.getTargetException();
        }
    }
}
