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
        add("reportPlaybackMetrics", sanitizeArgsTask);
        add("getPlaybackSessionId", sanitizeArgsTask);
        add("getRecordingSessionId", sanitizeArgsTask);
        add("reportNetworkEvent", sanitizeArgsTask);
        add("reportPlaybackErrorEvent", sanitizeArgsTask);
        add("reportPlaybackStateEvent", sanitizeArgsTask);
        add("reportTrackChangeEvent", sanitizeArgsTask);
        add("reportEditingEndedEvent", sanitizeArgsTask);
        add("getTranscodingSessionId", sanitizeArgsTask);
        add("getEditingSessionId", sanitizeArgsTask);
        add("getBundleSessionId", sanitizeArgsTask);
        add("reportBundleMetrics", sanitizeArgsTask);
        add("releaseSessionId", sanitizeArgsTask);
    }
}
