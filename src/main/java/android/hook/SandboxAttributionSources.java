package android.hook;

import android.content.AttributionSource;
import android.content.AttributionSourceState;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;

/**
 * Builds the attribution a guest's calls carry to the system (Android 12 and later): the host's
 * package, uid and pid in place of the guest's.
 */
public class SandboxAttributionSources {

    private SandboxAttributionSources() {
    }

    /**
     * A copy of source that names the given package, uid and pid and keeps its attribution tag.
     * The sources chained after it are rewritten the same way when rewriteNext is set and kept as
     * they are otherwise. A null source gives a fresh one.
     */
    public static AttributionSource obtainAttributionSource(AttributionSource source, String packageName,
                                                            int uid, int pid, boolean rewriteNext) {
        AttributionSource.Builder builder = new AttributionSource.Builder(uid).setPackageName(packageName);
        if (BuildCompat.isU()) {
            builder.setPid(pid);
        }
        if (source != null) {
            builder.setAttributionTag(source.getAttributionTag());
            AttributionSource next = source.getNext();
            if (next != null) {
                builder.setNext(rewriteNext ? obtainAttributionSource(next, packageName, uid, pid, true) : next);
            }
        }
        return builder.build();
    }

    /**
     * The host's own attribution in the parcelable form that permission checks take.
     */
    public static AttributionSourceState getSandboxState() {
        return obtainAttributionSource(null, SandboxEngine.get().getCurrentPackage(),
            SandboxEngine.get().myUid(), android.os.Process.myPid(), false).asState();
    }
}
