/*
 * Registers the one handler sanitizeUserId for every listed IMediaMetricsManager method on the
 * media_metrics proxy, covering the event and metrics reports and the calls that hand out or
 * release session ids.
 */
package android.hook;

import android.content.Context;

/**
 * Proxies the "media_metrics" binder service (media metrics): the caller's user id in its calls
 * becomes the host's.
 */
public class MediaMetricsHook extends BinderInterfaceProxy {

    public MediaMetricsHook() {
        super("android.media.metrics.IMediaMetricsManager", Context.MEDIA_METRICS_SERVICE);
    }

    @Override
    protected void registerHooks() {
        add("reportPlaybackMetrics", sanitizeUserId);
        add("getPlaybackSessionId", sanitizeUserId);
        add("getRecordingSessionId", sanitizeUserId);
        add("reportNetworkEvent", sanitizeUserId);
        add("reportPlaybackErrorEvent", sanitizeUserId);
        add("reportPlaybackStateEvent", sanitizeUserId);
        add("reportTrackChangeEvent", sanitizeUserId);
        add("reportEditingEndedEvent", sanitizeUserId);
        add("getTranscodingSessionId", sanitizeUserId);
        add("getEditingSessionId", sanitizeUserId);
        add("getBundleSessionId", sanitizeUserId);
        add("reportBundleMetrics", sanitizeUserId);
        // Released ids get the same rewrite as the calls that hand them out, so a guest releases a
        // session id under the same user id it was given under.
        add("releaseSessionId", sanitizeUserId);
    }
}
