/*
 * Wraps the IAccessibilityManager binder service named "accessibility" so that chosen methods go
 * through invokers instead of straight to the real service. registerHooks binds each method name
 * to an invoker, and some bindings are added only on R, T or U as BuildCompat reports. The custom
 * invokers here change the argument array in place and then call the real method reflectively on
 * the target object. Two of them are custom: one swaps an installed app's package for the host
 * package, and one runs several ArgFixer passes.
 */
package android.hook;

import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

public class AccessibilityHook extends BinderInterfaceProxy {


	/**
	 * This is static, so every instance shares it; it delegates to invokeReplacingPackage and is
	 * bound only to addAccessibilityInteractionConnection.
	 */
	protected static final MethodInvoker interactionConnectionInvoker=(who, method, args) -> invokeReplacingPackage(who, method, args);
	/**
	 * This runs the package, uid and reversed user-id passes of ArgFixer in that fixed order on
	 * the same array before the real call; it is bound only to isAccessibilityTargetAllowed on U.
	 */
	private final MethodInvoker accessibilityTargetInvoker = new MethodInvoker() {
		@Override
		public Object call(Object who, Method method, Object... args) throws Throwable {
			ArgFixer.sanitizePackageArgs(args);
			ArgFixer.sanitizeUidArgs(args);
			ArgFixer.sanitizeUserIdArgsReversed(args);
			return method.invoke(who, args);
		}
	} ;

	public AccessibilityHook() {
		super("android.view.accessibility.IAccessibilityManager", "accessibility");
	}

	/**
	 * Precondition: args must hold at least two entries, or index turns negative and args[index]
	 * throws ArrayIndexOutOfBoundsException. For example, with four args only args[2] is checked.
	 * It is replaced by the host package name only when it is a String that isAppInstalled
	 * accepts; any other value is passed on unchanged.
	 */
	private static Object invokeReplacingPackage(Object who, Method method, Object[] args) throws Throwable {
		ArgFixer.sanitizeUserIdArgsReversed(args);
		int index = args.length - 2;
		if (args[index] instanceof String && isAppInstalled((String) args[index])){
			args[index] = getHostPackageName();
		}
		return method.invoke(who, args);
	}

	@Override
	protected void registerHooks() {
		add("addClient", sanitizeLastUserId);
		add("sendAccessibilityEvent", sanitizeLastUserId);
		add("enableAccessibilityService", sanitizeLastUserId);
		add("disableAccessibilityService", sanitizeLastUserId);
		add("removeClient", sanitizeLastUserId);
		add("getInstalledAccessibilityServiceList", sanitizeLastUserId);
		add("getEnabledAccessibilityServiceList", sanitizeLastUserId);
		add("getWindowToken", sanitizeLastUserId);
		add("interrupt", sanitizeLastUserId);
		add("addAccessibilityInteractionConnection", interactionConnectionInvoker);
		// On R and above these two calls return through returnNull instead of reaching the
		// service.
		if (BuildCompat.isR()) {
			add("notifyAccessibilityButtonClicked", returnNull);
			add("performAccessibilityShortcut", returnNull);
		}
		if (BuildCompat.isT()) {
			add("isSystemAudioCaptioningUiEnabled", sanitizeLastUserId);
			add("setSystemAudioCaptioningEnabled", sanitizeLastUserId);
			add("setSystemAudioCaptioningUiEnabled", sanitizeLastUserId);
		}
		if (BuildCompat.isU()) {
			add("isAccessibilityTargetAllowed", accessibilityTargetInvoker);
			add("registerUiTestAutomationService", sanitizeUserId);
			add("startFlashNotificationEvent", proxyIndex0);
			add("startFlashNotificationSequence", proxyIndex0);
			add("stopFlashNotificationSequence", proxyIndex0);
		}
	}
}
