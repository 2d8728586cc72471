/*
 * Intercepts content-service calls so that change notifications and observer registrations for
 * URIs whose provider the sandbox package manager resolves as enabled are handled by
 * VContentService under the sandbox user id. Sandbox-owned authorities and other URIs fall through
 * to the real service by reflection. Sync-related methods are bound to the inherited returnNull
 * and returnFalse invokers. inject installs the proxy into ContentServiceHolder.sContentService
 * after the base injection.
 */
package android.hook;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Build;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VContentService;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;
import com.jalsatix.virtual.tool.utils.SLog;

import java.lang.reflect.Method;

/**
 * @see ContentResolver
 * @see android.content.ContentService
 */
public class ContentServiceHook extends BinderInterfaceProxy {

	/**
	 * This value is written over argument slot 5 of notifyChange and slot 4 of
	 * registerContentObserver on N and later.
	 * Both slots hold the caller's targetSdkVersion.
	 */
	private static final int TARGET_SDK_VERSION = 22;


	protected final MethodInvoker notifyChangeHandler;

	protected final MethodInvoker registerObserverHandler = (who, method, args)
			-> onRegisterContentObserver(who, method, args);

	protected final MethodInvoker unregisterObserverHandler = (who, method, args)
			-> onUnregisterContentObserver(who, method, args);

	public ContentServiceHook() {
		super("android.content.IContentService", "content");
		notifyChangeHandler = (who, method, args) -> onNotifyChange(who, method, args);
	}

	/**
	 * Reflection errors never reach the caller. On Q and later a SecurityException cause yields
	 * null silently, while any other error prints its stack trace and also yields null.
	 */
	private Object invokeOriginal(Object who, Method method, Object... args) {
		try {
			return method.invoke(who, args);
		}catch (Throwable throwable){
			if (BuildCompat.isQ() && throwable.getCause() instanceof SecurityException) {
				return null;
			}
			throwable.printStackTrace();
		}
		return null;
	}

	/**
	 * The provider is looked up by authority with flags 0 for the sandbox user. A null result
	 * counts as not enabled.
	 */
	private static boolean isProviderEnabled(Uri uri) {
		ProviderInfo info = VPackageManager.get().resolveContentProvider(
				uri.getAuthority(), 0, UserHandleCompat.myUserId());
		return info != null && info.enabled;
	}

	private Object onNotifyChange(Object who, Method method, Object[] args) throws Throwable {
		// Slot 5 is overwritten only when the array has at least six entries, so shorter
		// signatures are left alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args.length >= 6) {
			args[5] = TARGET_SDK_VERSION;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ArgFixer.sanitizePackageArgs(args);
		}

		// From R on, slot 0 holds a Uri array. Each URI whose provider is enabled is notified
		// through VContentService and the others are dropped. The method returns 0 without calling
		// the real service, even when no URI matched.
		if (BuildCompat.isR()) {
			Uri[] array = (Uri[]) args[0];
			for (Uri uri : array) {
				if (isProviderEnabled(uri)) {
					IContentObserver contentObserver = (IContentObserver) args[1];
					boolean observerDescendants = (Boolean) args[2];
					Object flags = args[3];
					boolean forSync;
					// The flags slot may be an Integer bitmask or a Boolean. For example, flags
					// equal to NOTIFY_SYNC_TO_NETWORK gives forSync true, and flags 0 gives false.
					if (flags instanceof Integer) {
						forSync = (((Integer)flags).intValue() & ContentResolver.NOTIFY_SYNC_TO_NETWORK) != 0;
					}else {
						forSync = (Boolean)flags;
					}
					VContentService.get().notifyChange(uri, contentObserver,
							observerDescendants, forSync, UserHandleCompat.myUserId());
				}
			}
			return 0;
		} else {
			// Before R, slot 0 holds a single Uri. A sandbox-owned authority goes straight to the
			// real service, an enabled provider is notified virtually, and anything else is passed
			// to the real service.
			Uri uri = (Uri) args[0];
			String authority = uri.getAuthority();
			if (SandboxEngine.getConfig().isSandboxProvider(authority)) {
				return invokeOriginal(who, method, args);
			}
			if (isProviderEnabled(uri)) {
				IContentObserver contentObserver = (IContentObserver) args[1];
				boolean observerDescendants = (Boolean) args[2];
				Object value = args[3];
				boolean forSync;
				if (value instanceof Integer) {
					forSync = (((Integer)value).intValue() & ContentResolver.NOTIFY_SYNC_TO_NETWORK) != 0;
				}else {
					forSync = (Boolean)value;
				}

				VContentService.get().notifyChange(uri, contentObserver,
						observerDescendants, forSync, UserHandleCompat.myUserId());

				return 0;
			}
			return invokeOriginal(who, method, args);
		}
	}

	/**
	 * The observer is removed from VContentService and from the real service, because
	 * onRegisterContentObserver can have placed it in either one.
	 */
	private static Object onUnregisterContentObserver(Object who, Method method, Object[] args) throws Throwable {
		IContentObserver contentObserver = (IContentObserver) args[0];
		VContentService.get().unregisterContentObserver(contentObserver);
		return method.invoke(who, args);
	}

	private static Object onRegisterContentObserver(Object who, Method method, Object[] args) throws Throwable {
		if(BuildCompat.isS()) {
			ArgFixer.sanitizeUserIdArgs(args);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && args.length >= 5) {
			args[4] = TARGET_SDK_VERSION;
		}
		//noinspection ConstantConditions
		if (args[0] instanceof Uri) {
			Uri uri = (Uri) args[0];
			String authority = uri.getAuthority();
			if (SandboxEngine.getConfig().isSandboxProvider(authority)) {
				return method.invoke(who, args);
			}
			boolean notifyForDescendants = (Boolean) args[1];
			// The observer is located by type rather than at a fixed slot. If none is found it is
			// null and no virtual registration happens.
			int observerPosition = ArgFinder.indexOfFirst(args, IContentObserver.class);
			IContentObserver observer = observerPosition >= 0 ?
					(IContentObserver) args[observerPosition]
					: null;
			// Both the provider must resolve as enabled and the config check must pass. Then 0 is
			// returned whether or not an observer was registered.
			if (isProviderEnabled(uri) && SandboxEngine.getConfig().isProviderConfigEnable(
					authority,
					getAppPackage(),
					getAppUserId(),
					1)) {
				//register observer registerContentObserver
				if (observer != null) {
					VContentService.get().registerContentObserver(uri, notifyForDescendants,
							observer, UserHandleCompat.myUserId());
				}
				return 0;
			}
			return method.invoke(who, args);
		}
		SLog.w("IContentService", "registerContentObserver:%s", args[0]);
		return 0;
	}

	@Override
	protected void registerHooks() {
		add("notifyChange", notifyChangeHandler);
		add("registerContentObserver", registerObserverHandler);
		add("unregisterContentObserver", unregisterObserverHandler);
		add("requestSync", returnNull);
		add("addPeriodicSync", returnNull);
		add("cancelSyncAsUser", returnNull);
		add("getMasterSyncAutomatically", returnFalse);
		add("getSyncAutomaticallyAsUser", returnFalse);
		add("setMasterSyncAutomatically", returnNull);
		add("isSyncActive", returnFalse);
		add("getSyncAutomatically", returnFalse);
		add("setSyncAutomatically", returnNull);
		add("sync", returnNull);
		add("cancelSync", returnNull);
		add("syncAsUser", returnNull);
		// getSyncAdapterPackageAsUser is bound only from T on.
		if (BuildCompat.isT()) {
			add("getSyncAdapterPackageAsUser", returnNull);
		}
	}

	@Override
	public void inject() throws Throwable {
		super.inject();
		// After the base injection, the proxy is stored in the static sContentService field.
		ContentServiceHolder.sContentService.set(getProxyInterface());
	}
}
