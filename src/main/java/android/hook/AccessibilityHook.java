package android.hook;

import com.jalsatix.virtual.tool.compat.BuildCompat;

import java.lang.reflect.Method;

/**
 * Routes "accessibility" calls. Most bound methods only have their trailing user id rewritten.
 */
public class AccessibilityHook extends BinderInterfaceProxy {


	protected static final MethodInvoker interactionConnectionInvoker=(who, method, args) -> invokeReplacingPackage(who, method, args);
	/**
	 * isAccessibilityTargetAllowed has package, uid and user id rewritten together. Exceptions
	 * from the real call propagate.
	 */
	private final MethodInvoker accessibilityTargetInvoker = new MethodInvoker() {
		@Override
		public Object call(Object who, Method method, Object... args) throws Throwable {
			ArgFixer.replaceFirstPkg(args);
			ArgFixer.replaceUid(args);
			ArgFixer.replaceUserId(args);
			return method.invoke(who, args);
		}
	} ;

	public AccessibilityHook() {
		super("android.view.accessibility.IAccessibilityManager", "accessibility");
	}

	private static Object invokeReplacingPackage(Object who, Method method, Object[] args) throws Throwable {
		ArgFixer.replaceUserId(args);
		// The package is expected second to last, so at least two arguments are required. With
		// five arguments, args[3] is checked. Only strings that isAppPkg accepts are swapped for
		// the host package.
		int index = args.length - 2;
		if (args[index] instanceof String && isAppPkg((String) args[index])){
			args[index] = getHostPkg();
		}
		return method.invoke(who, args);
	}

	@Override
	protected void onBindMethods() {
		add("addClient", lastUserIdInvoker);
		add("sendAccessibilityEvent", lastUserIdInvoker);
		add("enableAccessibilityService", lastUserIdInvoker);
		add("disableAccessibilityService", lastUserIdInvoker);
		add("removeClient", lastUserIdInvoker);
		add("getInstalledAccessibilityServiceList", lastUserIdInvoker);
		add("getEnabledAccessibilityServiceList", lastUserIdInvoker);
		add("getWindowToken", lastUserIdInvoker);
		add("interrupt", lastUserIdInvoker);
		add("addAccessibilityInteractionConnection", interactionConnectionInvoker);
		// On R and above, the button click and shortcut calls never reach the service.
		if (BuildCompat.isR()) {
			add("notifyAccessibilityButtonClicked", noOpInvoker);
			add("performAccessibilityShortcut", noOpInvoker);
		}
		if (BuildCompat.isT()) {
			add("isSystemAudioCaptioningUiEnabled", lastUserIdInvoker);
			add("setSystemAudioCaptioningEnabled", lastUserIdInvoker);
			add("setSystemAudioCaptioningUiEnabled", lastUserIdInvoker);
		}
		if (BuildCompat.isU()) {
			add("isAccessibilityTargetAllowed", accessibilityTargetInvoker);
			add("registerUiTestAutomationService", userIdInvoker);
			add("startFlashNotificationEvent", callingPackageInvoker);
			add("startFlashNotificationSequence", callingPackageInvoker);
			add("stopFlashNotificationSequence", callingPackageInvoker);
		}
	}
}
