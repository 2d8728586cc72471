/*
 * Gives the media_session proxy three kinds of handler: defaultCallProxy for createSession,
 * sanitizeUserId for getSessions and the two sessions-listener registrations, and proxyIndex0 for
 * media key, volume and key-event-session calls.
 */
package android.hook;

import android.content.Context;

/**
 * Proxies the "media_session" binder service (media session): the caller's package and user id in
 * its calls become the host's.
 */
public class MediaSessionHook extends BinderInterfaceProxy {

    public MediaSessionHook() {
        super("android.media.session.ISessionManager", Context.MEDIA_SESSION_SERVICE);
    }

    @Override
    protected void registerHooks() {
        // createSession alone gets defaultCallProxy, the handler MediaRouterHook also gives
        // registerClientAsUser.
        add("createSession", defaultCallProxy);
        add("getSessions", sanitizeUserId);
        add("getMediaKeyEventSession", proxyIndex0);
        add("getMediaKeyEventSessionPackageName", proxyIndex0);
        add("dispatchMediaKeyEvent", proxyIndex0);
        add("dispatchMediaKeyEventToSessionAsSystemService", proxyIndex0);
        add("dispatchVolumeKeyEvent", proxyIndex0);
        add("dispatchVolumeKeyEventToSessionAsSystemService", proxyIndex0);
        add("dispatchAdjustVolume", proxyIndex0);
        add("addSessionsListener", sanitizeUserId);
        add("addSession2TokensListener", sanitizeUserId);
        add("addOnMediaKeyEventSessionChangedListener", proxyIndex0);
    }
}
