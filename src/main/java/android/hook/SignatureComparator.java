/*
 * Compares the signing certificates of two packages and returns a code. The codes are 0 when a
 * signer matches, 1 when both sides are null, -1 when only the first is null, -2 when the second
 * is null or empty, and -3 when nothing matches. The package overloads pick signers through
 * getSigners, then defer to compareSignatures.
 */
package android.hook;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

public class SignatureComparator {
    public static int comparePackages(PackageRecord pkg1, PackageRecord pkg2) {
        return compareSignatures(getSigners(pkg1), getSigners(pkg2));
    }

    public static int comparePackageInfos(PackageInfo pkg1, PackageInfo pkg2) {
        return compareSignatures(getSigners(pkg1), getSigners(pkg2));
    }

    public static int compareSigningInfos(SigningInfo info1, SigningInfo info2) {
        if (info1 == null) {
            return info2 == null ? 1 : -1;
        }
        if (info2 == null) {
            return -2;
        }
        return compareSignatures(info1.getApkContentsSigners(), info2.getApkContentsSigners());
    }

    public static int compareSignatures(Signature[] signatures1, Signature[] signatures2) {
        if (signatures1 == null) {
            return signatures2 != null ? -1 : 1;
        } else if (signatures2 == null || signatures2.length == 0) {
            return -2;
        } else {
            // With one signer on each side the match must be exact; otherwise one shared signer is
            // enough, e.g. [A, B] against [B] gives 0. An empty first array against a non-empty
            // second falls through to -3.
            if (signatures1.length == 1 && signatures2.length == 1) {
                return signatures1[0].equals(signatures2[0]) ? 0 : -3;
            }
            for (Signature sig1 : signatures1) {
                for (Signature sig2 : signatures2) {
                    if (sig1.equals(sig2)) {
                        return 0;
                    }
                }
            }
            return -3;
        }
    }

    /**
     * On API 28 and above, prefers the APK content signers from signingInfo, falling back to the
     * signatures field when signingInfo or its result is null.
     */
    private static Signature[] getSigners(PackageRecord pkg) {
        Signature[] sig = null;
        if (Build.VERSION.SDK_INT >= 28 && pkg.signingInfo != null) {
            sig = pkg.signingInfo.getApkContentsSigners();
        }
        return sig == null ? pkg.signatures : sig;
    }

    private static Signature[] getSigners(PackageInfo pkg) {
        Signature[] sig = null;
        if (Build.VERSION.SDK_INT >= 28 && pkg.signingInfo != null) {
            sig = pkg.signingInfo.getApkContentsSigners();
        }
        return sig == null ? pkg.signatures : sig;
    }
}
