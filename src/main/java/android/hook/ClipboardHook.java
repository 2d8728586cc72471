package android.hook;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * @see ClipboardManager
 */
public class ClipboardHook extends BinderInterfaceProxy {
	public ClipboardHook() {
		super("android.content.IClipboard", Context.CLIPBOARD_SERVICE);
	}

	/**
	 * Every clipboard method goes through PACKAGE_CALL, including ones that exist only on newer
	 * platforms.
	 */
	@Override
	protected void onBindMethods() {
		add("getPrimaryClip", PACKAGE_CALL);
		add("setPrimaryClip", PACKAGE_CALL);
		add("getPrimaryClipDescription", PACKAGE_CALL);
		add("hasPrimaryClip", PACKAGE_CALL);
		add("addPrimaryClipChangedListener", PACKAGE_CALL);
		add("removePrimaryClipChangedListener", PACKAGE_CALL);
		add("hasClipboardText", PACKAGE_CALL);
		add("setPrimaryClipAsPackage", PACKAGE_CALL);
		add("getPrimaryClipSource", PACKAGE_CALL);
		add("clearPrimaryClip", PACKAGE_CALL);
	}

	/**
	 * Either holder may be null. Only the holders that are present get the proxy, the instance
	 * field on the manager and the static one independently.
	 */
	@Override
	public void inject() throws Throwable {
		super.inject();
		if (ClipboardServiceHolder.mService != null) {
			ClipboardManager clipboardManager = (ClipboardManager) getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipboardServiceHolder.mService.set(clipboardManager, getProxyInterface());
		}
		if (ClipboardServiceHolder.sService != null) {
			ClipboardServiceHolder.sService.set(getProxyInterface());
		}
	}

}
