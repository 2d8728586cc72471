/*
 * Turns parsed package objects into the framework's info objects through reflective calls chosen
 * per platform level, and reads signing details from them. Every component conversion passes the
 * same static default user state and the user id taken from this process's uid, and package
 * conversion passes the engine's gid array, all fixed when the class loads. The signing helpers
 * read fields through getFieldSafely, which gives a fallback value when a field cannot be read,
 * and getSigningInfo rebuilds the details into a SigningInfo.
 */
package android.hook;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.ArraySet;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.tool.compat.BuildCompat;
import com.jalsatix.virtual.tool.compat.UserHandleCompat;

import java.io.File;
import java.security.PublicKey;

public class PackageParserHelper {

	/**
	 * Fetched once at class load; every PackageInfo built here carries these gids.
	 */
	public static final int gids[] = SandboxEngine.get().getGids();

	/**
	 * The user part of this process's uid, passed to every component conversion so each info is
	 * built for that user.
	 */
	private static final int userId = UserHandleCompat.getUserId(android.os.Process.myUid());
	/**
	 * On T the platform's DEFAULT state is used when it exists. Otherwise a fresh instance from
	 * PackageUserStateRef.ctor is used.
	 */
	private static final Object defaultState = BuildCompat.isT() && FrameworkPackageUserStateRef.DEFAULT != null
			? FrameworkPackageUserStateRef.DEFAULT.get() : PackageUserStateRef.ctor.newInstance();

	public static ActivityInfo toActivityInfo(PackageParser.Activity activity, int flags) {
		return (ActivityInfo) (BuildCompat.isT()
				? PackageParserMethods.generateActivityInfoT.call(activity, flags, defaultState, userId)
				: PackageParserMethods.generateActivityInfo.call(activity, flags, defaultState, userId));
	}

	public static ApplicationInfo toApplicationInfo(PackageParser.Package p, int flags) {
		return (ApplicationInfo) (BuildCompat.isT() ? PackageParserMethods.generateApplicationInfoT.call(p, flags, defaultState)
				: PackageParserMethods.generateApplicationInfo.call(p, flags, defaultState));
	}

	public static PackageInfo toPackageInfo(PackageParser.Package p, int flags, long firstInstallTime, long lastUpdateTime) {
		// The first branch that applies wins: the isT variant, then the M variant from API 23,
		// then the LMR1 method if it resolved, otherwise the base method.
		if (BuildCompat.isT()) {
			return (PackageInfo) PackageParserMethods.generatePackageInfoT.call(p, gids, flags, firstInstallTime, lastUpdateTime, null, defaultState);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (PackageInfo) PackageParserMethods.generatePackageInfoM.call(p, gids, flags, firstInstallTime, lastUpdateTime, null, defaultState);
		} else if (PackageParserMethods.generatePackageInfoLMR1 != null) {
			return (PackageInfo) PackageParserMethods.generatePackageInfoLMR1.call(p, gids, flags, firstInstallTime, lastUpdateTime, null, defaultState);
		} else {
			return (PackageInfo) PackageParserMethods.generatePackageInfo.call(p, gids, flags, firstInstallTime, lastUpdateTime, null, defaultState);
		}
	}

	public static PackageParser.Package parsePackage(PackageParser p, File f, int flags) throws Throwable {
		return PackageParserMethods.parsePackage.callWithException(p, f, flags);
	}

	public static PackageParser newParser(File packageFile) {
		return PackageParserMethods.ctor.newInstance();
	}

	public static ProviderInfo toProviderInfo(PackageParser.Provider p, int flags) {
		return (ProviderInfo) (BuildCompat.isT()
				? PackageParserMethods.generateProviderInfoT.call(p, flags, defaultState, userId)
				: PackageParserMethods.generateProviderInfo.call(p, flags, defaultState, userId));
	}

	public static ServiceInfo toServiceInfo(PackageParser.Service s, int flags) {
		return (ServiceInfo) (BuildCompat.isT()
				? PackageParserMethods.generateServiceInfoT.call(s, flags, defaultState, userId)
				: PackageParserMethods.generateServiceInfo.call(s, flags, defaultState, userId));
	}

	/**
	 * Outside isT the raw details object goes straight to the SigningInfo constructor, while on
	 * isT null is returned when none of the three details constructors resolved.
	 */
	public static SigningInfo getSigningInfo(Object sigDetail) {
		Object result = null;
		// On T the details are rebuilt field by field. An unreadable field becomes null, except
		// the scheme version, which becomes 1. The fullest constructor that resolved builds them.
		if (BuildCompat.isT()) {
			Signature[] signatures = AidlUtils.getFieldSafely(
					PackageParserMethods.SigningDetails.signatures, sigDetail, null);
			int minSignatureSchemeVersion = AidlUtils.getFieldSafely(
					PackageParserMethods.SigningDetails.signatureSchemeVersion, sigDetail, 1);
			ArraySet<PublicKey> publicKeys = AidlUtils.getFieldSafely(
					PackageParserMethods.SigningDetails.publicKeys, sigDetail, null);
			Signature[] pastSigningCertificates = AidlUtils.getFieldSafely(
					PackageParserMethods.SigningDetails.pastSigningCertificates, sigDetail, null);
			Object info = null;
			// Constructors are tried from four arguments down to two, so a shorter form drops the
			// public keys and then the past certificates.
			if (SigningDetailsRef.cotr1 != null) {
				info = SigningDetailsRef.cotr1.newInstance(signatures, minSignatureSchemeVersion,
						publicKeys, pastSigningCertificates);
			} else if (SigningDetailsRef.cotr2 != null) {
				info = SigningDetailsRef.cotr2.newInstance(signatures, minSignatureSchemeVersion, pastSigningCertificates);
			} else if (SigningDetailsRef.cotr3 != null) {
				info = SigningDetailsRef.cotr3.newInstance(signatures, minSignatureSchemeVersion);
			}
			if (info != null) {
				result = SigningInfoRef.ctorT.newInstance(info);
			}
		} else {
			result = SigningInfoRef.ctor.newInstance(sigDetail);
		}
		return (SigningInfo) result;
	}

	public static void collectCertificates(PackageParser p, PackageParser.Package pkg, int flags) throws Throwable {
		// From API 28 the call takes only the package and true; below it the parser instance and
		// the caller's flags are passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			PackageParserMethods.collectCertificatesP.callWithException(pkg, true);
		} else {
			PackageParserMethods.collectCertificates.callWithException(p, pkg, flags);
		}
	}

	public static boolean isSignatureUnknown(PackageParser.Package pkg) {
		// Compares by identity with the shared UNKNOWN instance rather than with equals.
		return getSigningDetails(pkg) == PackageParserMethods.SigningDetails.UNKNOWN.get();
	}

	public static Object getSigningDetails(PackageParser.Package pkg) {
		// Gives null when the field cannot be read.
		return AidlUtils.getFieldSafely(PackageParserMethods.Package.mSigningDetails, pkg, null);
	}

	public static Signature[] getSignatures(Object sigDetail) {
		return AidlUtils.getFieldSafely(PackageParserMethods.SigningDetails.signatures, sigDetail, null);
	}

	public static SigningInfo getPackageSigningInfo(PackageParser.Package pkg) {
		return PackageParserHelper.getSigningInfo(getSigningDetails(pkg));
	}

	/**
	 * Three cases: with a certificate history, a one-element array holding its first entry; with
	 * signatures, a copy of that array; otherwise whatever the signatures field gives, which may
	 * be null. Example: a history of three certificates yields an array of one, the first.
	 */
	public static Signature[] getHistoricalSignatures(PackageParser.Package pkg) {
		Signature[] s = null;
		Object details = getSigningDetails(pkg);
		if (PackageParserMethods.SigningDetails.hasPastSigningCertificates.call(details)) {
			// Use Signing Certificate History as historical signatures
			Signature[] signingHistory = (Signature[]) AidlUtils.getFieldSafely(
					PackageParserMethods.SigningDetails.pastSigningCertificates, details, new Signature[1]);
			s = new Signature[]{signingHistory[0]};
		} else if (PackageParserMethods.SigningDetails.hasSignatures.call(details)) {
			Signature[] signingHistory = getSignatures(details);
			s = new Signature[signingHistory.length];
			System.arraycopy(signingHistory, 0, s, 0, signingHistory.length);
		} else {
			Signature[] signingHistory = getSignatures(details);
			s = signingHistory;
		}
		return s;
	}
}
