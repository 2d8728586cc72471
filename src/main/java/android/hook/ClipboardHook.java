/*
 * Routes every listed clipboard binder method through the shared proxyIndex0 invoker. inject then
 * writes the proxy into whichever of two reflective fields ClipboardServiceHolder exposes: the
 * ClipboardManager's instance field mService and the static sService.
 */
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
	 * Every clipboard method goes through proxyIndex0, including ones that exist only on newer
	 * platforms.
	 */
	@Override
	protected void registerHooks() {
		add("getPrimaryClip", proxyIndex0);
		add("setPrimaryClip", proxyIndex0);
		add("getPrimaryClipDescription", proxyIndex0);
		add("hasPrimaryClip", proxyIndex0);
		add("addPrimaryClipChangedListener", proxyIndex0);
		add("removePrimaryClipChangedListener", proxyIndex0);
		add("hasClipboardText", proxyIndex0);
		add("setPrimaryClipAsPackage", proxyIndex0);
		add("getPrimaryClipSource", proxyIndex0);
		add("clearPrimaryClip", proxyIndex0);
	}

	@Override
	public void inject() throws Throwable {
		super.inject();
		// Each holder field is checked for null on its own, so either field, or both, is set
		// depending on which one is present.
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
