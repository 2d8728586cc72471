/*
 * Rewrites the argument arrays of hooked calls in place, so that package names, user ids, uids,
 * URIs, work sources and attribution sources that name the guest app or the host are swapped for
 * the host's real values before the call goes on. The public entry points first pick a position: a
 * fixed index, or the first or last argument of a type that ArgFinder finds from a start index.
 * They then hand that position to sanitizePackageAt, sanitizeUserIdAt or sanitizeUidAt, which do
 * the actual replacing. The nested MethodInvoker classes either apply such a rewrite and then
 * invoke the method, or skip the call and return a fixed value.
 */
package android.hook;

import android.content.AttributionSource;
import android.net.Uri;
import android.os.WorkSource;
import android.text.TextUtils;

import com.jalsatix.virtual.core.AppProcess;
import com.jalsatix.virtual.core.SandboxConfig;
import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.core.api.VPackageManager;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class ArgFixer {

    private ArgFixer() {
    }

    /**
     * When ParcelListHelper reports that the method returns a list type, the list is wrapped in a
     * new instance of the declared return type, and a null list is treated as empty, so the caller
     * never gets null. Otherwise the list comes back unchanged, null included.
     */
    public static Object adjustListResult(Method method, List list) {
        if (ParcelListHelper.returnsListType(method)) {
            List empty = (list == null) ? Collections.emptyList() : list;
            return ParcelListHelper.newListInstance(method.getReturnType(), empty);
        }
        return list;
    }

    /**
     * Gives "null" for a missing source, and otherwise joins package and uid with "@", for example
     * "pkg@10123".
     */
    private static String describeSource(AttributionSource attributionSource) {
        if (attributionSource == null) return "null";
        return attributionSource.getPackageName() + "@" + attributionSource.getUid();
    }

    public static void sanitizePackageArgs(Object[] args) {
        sanitizePackageArgsFrom(args, 0, false);
    }

    /**
     * Stops after the first slot that sanitizePackageAt replaces, so at most one argument changes.
     * In reverse mode start counts back from the end: with 5 args and start 1, the scan begins at
     * index 3 and walks down to 0.
     */
    private static void sanitizePackageArgsFrom(Object[] args, int start, boolean reverse) {
        if (args == null) return;
        if (!reverse) {
            for (int i = start; i < args.length; ++i) {
                if (sanitizePackageAt(args, i)) break;
            }
        } else {
            for (int i = args.length - 1 - start; i >= 0; --i) {
                if (sanitizePackageAt(args, i)) return;
            }
        }
    }

    /**
     * Replaces every String argument equal to search, not just the first. A null search matches
     * nothing, because equals is called on the argument.
     */
    public static void replaceStringArgs(Object[] args, String search, String replacement) {
        if (args == null) return;
        for (int i = 0; i < args.length; ++i) {
            if (args[i] instanceof String) {
                String s = (String) args[i];
                if (s != null && s.equals(search)) {
                    args[i] = replacement;
                }
            }
        }
    }

    /**
     * Swaps a String argument for the host package name when it is a host or plugin package, the
     * current app package, or a package installed in the virtual package manager. Returns true
     * only when a replacement happened, which the scanning callers use to stop. A null array, an
     * out-of-range index, a non-String slot or a null String returns false and is left untouched.
     */
    public static boolean sanitizePackageAt(Object[] args, int index) {
        if (args == null) return false;
        if (index < 0 || index >= args.length) return false;
        if (!(args[index] instanceof String)) return false;

        String pkg = (String) args[index];
        if (SandboxConfig.isHostOrPluginPackageName(pkg)
            || TextUtils.equals(pkg, AppProcess.getAppPackage())
            || VPackageManager.get().isAppInstalled(pkg)) {
            args[index] = MethodHookBase.getHostPackageName();
            return true;
        }
        return false;
    }

    public static void sanitizePackageArgsReversed(Object[] args) {
        sanitizePackageArgsFrom(args, 0, true);
    }

    /**
     * Maps the app's virtual user id to the real user id; a slot already holding the real id is
     * rewritten with the same value. Any other Integer, such as another user's id, is kept.
     */
    public static void sanitizeUserIdAt(Object[] args, int index) {
        if (args == null) return;
        if (index < 0 || index >= args.length) return;
        if (!(args[index] instanceof Integer)) return;

        int userId = (Integer) args[index];
        if (userId == AppProcess.getAppUserId() || userId == UserHandleCompat.realUserId()) {
            args[index] = UserHandleCompat.realUserId();
        }
    }

    /**
     * Only the single Integer that ArgFinder locates from start is checked, the first or the last
     * one depending on reverse. If that Integer is not a matching user id, no other slot is tried.
     */
    private static void sanitizeUserIdArg(Object[] args, int start, boolean reverse) {
        int found;
        if (reverse) {
            found = ArgFinder.lastIndexOf(args, Integer.class, start);
        } else {
            found = ArgFinder.indexOf(args, Integer.class, start);
        }
        if (found != -1) {
            sanitizeUserIdAt(args, found);
        }
    }

    public static void sanitizeUserIdArgsReversed(Object[] args) {
        sanitizeUserIdArg(args, 0, true);
    }

    /**
     * Replaces the app's uid, its app id, the real uid itself, or any uid the virtual package
     * manager reports as installed, with the real process uid; other Integers stay as they are.
     */
    public static void sanitizeUidAt(Object[] args, int index) {
        if (args == null) return;
        if (index < 0 || index >= args.length) return;
        if (!(args[index] instanceof Integer)) return;

        int uid = (Integer) args[index];
        if (uid == AppProcess.getAppUid() || uid == AppProcess.getAppId()
            || uid == AppProcess.getRealUid()
            || VPackageManager.get().isAppInstalled(uid)) {
            args[index] = AppProcess.getRealUid();
        }
    }

    /**
     * Mirrors sanitizeUserIdArg: a single located Integer is passed to sanitizeUidAt.
     */
    private static void sanitizeUidArg(Object[] args, int start, boolean reverse) {
        int found;
        if (reverse) {
            found = ArgFinder.lastIndexOf(args, Integer.class, start);
        } else {
            found = ArgFinder.indexOf(args, Integer.class, start);
        }
        if (found != -1) {
            sanitizeUidAt(args, found);
        }
    }

    public static void sanitizeUserIdArgs(Object[] args) {
        sanitizeUserIdArg(args, 0, false);
    }

    public static void sanitizePackageArgsAt(Object[] args, int start) {
        sanitizePackageArgsFrom(args, start, false);
    }

    public static void sanitizeUidArgs(Object[] args) {
        sanitizeUidArg(args, 0, false);
    }

    public static void sanitizePackageArgsAtReversed(Object[] args, int start) {
        sanitizePackageArgsFrom(args, start, true);
    }

    public static void sanitizeUidArgsReversed(Object[] args) {
        sanitizeUidArg(args, 0, true);
    }

    public static void sanitizeUserIdArgAtReversed(Object[] args, int start) {
        sanitizeUserIdArg(args, start, true);
    }

    /**
     * Returns the first Uri as it was passed in, while its array slot may now hold the remapped
     * one; see findUriArgFrom.
     */
    public static Uri extractUriArg(Object[] args) {
        return findUriArgFrom(args, 0);
    }

    public static void sanitizeUserIdArgAt(Object[] args, int start) {
        sanitizeUserIdArg(args, start, false);
    }

    public static void sanitizeWorkSourceArg(Object[] args) {
        sanitizeWorkSourceFrom(args, 0);
    }

    public static void sanitizeUidArgAt(Object[] args, int start) {
        sanitizeUidArg(args, start, false);
    }

    /**
     * Runs only on Android 12 (S) and later, where AttributionSource exists. The last
     * AttributionSource argument is replaced with one built for the sandbox's current package, its
     * uid and this process id.
     */
    public static void sanitizeAttributionSource(Object[] args) {
        if (!BuildCompat.isS()) return;
        int index = ArgFinder.lastIndexOf(args, AttributionSource.class);
        if (index >= 0) {
            args[index] = SandboxAttributionSources.obtainAttributionSource(
                (AttributionSource) args[index],
                SandboxEngine.get().getCurrentPackage(),
                SandboxEngine.get().myUid(),
                android.os.Process.myPid(),
                false);
        }
    }

    public static void sanitizeUidArgAtReversed(Object[] args, int start) {
        sanitizeUidArg(args, start, true);
    }

    /**
     * Uses the same search as sanitizeAttributionSource and also picks the last AttributionSource;
     * the only difference is passing true as the final flag to obtainAttributionSource.
     */
    public static void sanitizeAttributionSourceReversed(Object[] args) {
        if (!BuildCompat.isS()) return;
        int index = ArgFinder.lastIndexOf(args, AttributionSource.class);
        if (index >= 0) {
            args[index] = SandboxAttributionSources.obtainAttributionSource(
                (AttributionSource) args[index],
                SandboxEngine.get().getCurrentPackage(),
                SandboxEngine.get().myUid(),
                android.os.Process.myPid(),
                true);
        }
    }

    // After the first replaced package name, the argument right after it is handled too.
    public static void sanitizePackageFirstMatch(Object[] args, int start) {
        // Example: with args ("guest.pkg", "other.pkg") and start 0, index 0 is replaced, then
        // index 1 is checked on its own and replaced only if it also matches. The scan ends either
        // way, and an i + 1 past the end is ignored.
        if (args == null) return;
        for (int i = start; i < args.length; ++i) {
            if (sanitizePackageAt(args, i)) {
                sanitizePackageAt(args, i + 1);
                return;
            }
        }
    }

    /**
     * On Android 12 and later, the last argument of type AttributionStateFields.TYPE is replaced
     * with the sandbox's state object, whatever it held before.
     */
    public static void injectAttributionState(Object[] args) {
        if (!BuildCompat.isS()) return;
        int index = ArgFinder.lastIndexOf(args, AttributionStateFields.TYPE);
        if (index >= 0) {
            args[index] = SandboxAttributionSources.getSandboxState();
        }
    }

    /**
     * Unlike sanitizePackageFirstMatch, after the first hit the rest of the array from i + 1 is
     * scanned, still stopping at its own first replacement, so at most two slots change.
     */
    public static void sanitizePackageThenPackageArgs(Object[] args, int start) {
        if (args == null) return;
        for (int i = start; i < args.length; ++i) {
            if (sanitizePackageAt(args, i)) {
                sanitizePackageArgsAt(args, i + 1);
                return;
            }
        }
    }

    /**
     * The user id that gets fixed is the first Integer found from i + 1, which need not be the
     * slot right after the package.
     */
    public static void sanitizePackageThenUserId(Object[] args, int start) {
        if (args == null) return;
        for (int i = start; i < args.length; ++i) {
            if (sanitizePackageAt(args, i)) {
                sanitizeUserIdArgAt(args, i + 1);
                return;
            }
        }
    }

    /**
     * As in sanitizePackageThenUserId, the uid checked is the first Integer found after the
     * replaced package, not necessarily the next slot.
     */
    public static void sanitizePackageThenUid(Object[] args, int start) {
        if (args == null) return;
        for (int i = start; i < args.length; ++i) {
            if (sanitizePackageAt(args, i)) {
                sanitizeUidArgAt(args, i + 1);
                return;
            }
        }
    }

    /**
     * Takes the last String from start, runs it through sanitizePackageAt whether or not it
     * changes, then checks the slot right after it as a user id. An index past the end is ignored
     * by sanitizeUserIdAt.
     */
    public static void sanitizeStringThenUserId(Object[] args, int start) {
        int found = ArgFinder.lastIndexOf(args, String.class, start);
        if (found >= 0) {
            sanitizePackageAt(args, found);
            sanitizeUserIdAt(args, found + 1);
        }
    }

    /**
     * Treats the first Integer from start as a uid and the slot after it as a package name; the
     * two checks run independently of each other.
     */
    public static void sanitizeUidThenPackage(Object[] args, int start) {
        int found = ArgFinder.indexOf(args, Integer.class, start);
        if (found >= 0) {
            sanitizeUidAt(args, found);
            sanitizePackageAt(args, found + 1);
        }
    }

    /**
     * Same pairing as sanitizeUidThenPackage, but anchored on the last Integer instead of the
     * first.
     */
    public static void sanitizeUidThenPackageReversed(Object[] args, int start) {
        int found = ArgFinder.lastIndexOf(args, Integer.class, start);
        if (found >= 0) {
            sanitizeUidAt(args, found);
            sanitizePackageAt(args, found + 1);
        }
    }

    public static void sanitizeStringThenUid(Object[] args, int start) {
        int found = ArgFinder.lastIndexOf(args, String.class, start);
        if (found >= 0) {
            sanitizePackageAt(args, found);
            sanitizeUidAt(args, found + 1);
        }
    }

    /**
     * Treats the last Integer as a user id, not a uid, and the slot after it as a package name.
     */
    public static void sanitizeUserIdThenPackage(Object[] args, int start) {
        int found = ArgFinder.lastIndexOf(args, Integer.class, start);
        if (found >= 0) {
            sanitizeUserIdAt(args, found);
            sanitizePackageAt(args, found + 1);
        }
    }

    /**
     * Only the first Uri from start is considered. If SandboxDataRemapper returns a mapping, the
     * array gets the mapped Uri but the caller still receives the original; a null mapping leaves
     * the slot as it was.
     */
    public static Uri findUriArgFrom(Object[] args, int start) {
        if (args == null) return null;
        for (int i = start; i < args.length; ++i) {
            if (args[i] instanceof Uri) {
                Uri uri = (Uri) args[i];
                Uri mappedUri = SandboxDataRemapper.remapUri(UserHandleCompat.myUserId(), uri);
                if (mappedUri != null) {
                    args[i] = mappedUri;
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * A non-null WorkSource is changed in place through WorkSourceHelper, using the sandbox uid
     * and current package, so the slot keeps the same object reference.
     */
    public static void sanitizeWorkSourceFrom(Object[] args, int start) {
        int found = ArgFinder.indexOf(args, WorkSource.class, start);
        if (found >= 0) {
            WorkSource ws = (WorkSource) args[found];
            if (ws != null) {
                WorkSourceHelper.attributeWorkSource(ws,
                    SandboxEngine.get().myUid(),
                    SandboxEngine.get().getCurrentPackage());
            } else {
                args[found] = null;
            }
        }
    }

    /**
     * Rewrites at most one package argument, scanning forward from index or, when reverse is set,
     * backward from index places before the end. It then invokes the method with the altered
     * array.
     */
    static class PackageArgsProxy implements MethodInvoker {
        private final int index;
        private final boolean reverse;

        public PackageArgsProxy(int index) {
            this(index, false);
        }

        public PackageArgsProxy(int index, boolean reverse) {
            this.index = index;
            this.reverse = reverse;
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            if (reverse) {
                sanitizePackageArgsAtReversed(args, index);
            } else {
                sanitizePackageArgsAt(args, index);
            }
            return method.invoke(who, args);
        }
    }

    /**
     * Checks only the fixed slot at index as a uid; no search for an Integer is made.
     */
    static class UidArgProxy implements MethodInvoker {
        private final int index;

        public UidArgProxy(int index) {
            this.index = index;
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            sanitizeUidAt(args, index);
            return method.invoke(who, args);
        }
    }

    /**
     * Never calls the hooked method: every call returns the stored value, which may be null.
     */
    public static class ConstantProxy implements MethodInvoker {
        private final Object value;

        public ConstantProxy(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            return value;
        }
    }
}
