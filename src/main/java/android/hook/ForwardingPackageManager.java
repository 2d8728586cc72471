/*
 * Presents itself as a PackageManager while passing each overridden call to another PackageManager
 * held in delegate, handing the arguments over as received and returning the delegate's result, or
 * letting its exceptions propagate, with no caching or translation. The delegate is the only state
 * and is fixed at construction. Subclasses can override single methods and call delegate for
 * everything else. A PackageManager method with no override here runs the superclass's own code
 * instead of reaching the delegate, so a method added to the platform class must be added here
 * before it forwards.
 */
package android.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstantAppInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.IntentFilterVerificationInfo;
import android.content.pm.KeySet;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VerifierDeviceIdentity;
import android.content.pm.VersionedPackage;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.VolumeInfo;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Many of the overridden platform methods are deprecated, so deprecation warnings are suppressed
 * for the whole class rather than method by method.
 */
@SuppressWarnings("deprecation")
public class ForwardingPackageManager extends PackageManager {

	/**
	 * The wrapped manager that every forwarding body calls. It is protected so subclasses can
	 * reach the unaltered behaviour after changing a call, and final so the target cannot change
	 * between calls.
	 */
	protected final PackageManager delegate;

	/**
	 * Takes the manager to wrap and keeps the same reference without a null check, so a null
	 * delegate is accepted here and only fails with a NullPointerException on the first forwarded
	 * call.
	 */
	public ForwardingPackageManager(PackageManager delegate) {
		// Only the superclass's no-argument constructor runs, and nothing from the delegate is
		// passed to it, so whatever this object reports comes through the forwarding bodies.
		super();
		this.delegate = delegate;
	}

	/**
	 * The wrapper keeps no record of preferred packages, so a later getPreferredPackages reflects
	 * only what the delegate did with this call.
	 */
	@Override
	public void addPackageToPreferred(String packageName) {
		delegate.addPackageToPreferred(packageName);
	}

	@Override
	public boolean addPermission(PermissionInfo info) {
		return delegate.addPermission(info);
	}

	@Override
	public boolean addPermissionAsync(PermissionInfo info) {
		return delegate.addPermissionAsync(info);
	}

	/**
	 * Unlike addUniquePreferredActivity, this reaches the delegate, as replacePreferredActivity
	 * does further down. Which of the three a caller picks therefore decides whether its change
	 * takes effect. The ComponentName array is handed over as the same array object, not a copy.
	 */
	@Override
	public void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
		delegate.addPreferredActivity(filter, match, set, activity);
	}

	// Intentionally not forwarded; the call is ignored.
	@Override
	public void addUniquePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
	}

	@Override
	public boolean canRequestPackageInstalls() {
		return delegate.canRequestPackageInstalls();
	}

	/**
	 * Together with currentToCanonicalPackageNames further down, both directions of the name
	 * mapping come from the same delegate, so converting a name one way and back stays consistent
	 * with that manager.
	 */
	@Override
	public String[] canonicalToCurrentPackageNames(String[] packageNames) {
		return delegate.canonicalToCurrentPackageNames(packageNames);
	}

	@Override
	public int checkPermission(String permName, String packageName) {
		return delegate.checkPermission(permName, packageName);
	}

	/**
	 * Each overload of checkSignatures forwards on its own, so a subclass that overrides the uid
	 * form does not change the package-name form, and the reverse holds as well.
	 */
	@Override
	public int checkSignatures(int uid1, int uid2) {
		return delegate.checkSignatures(uid1, uid2);
	}

	@Override
	public int checkSignatures(String packageName1, String packageName2) {
		return delegate.checkSignatures(packageName1, packageName2);
	}

	@Override
	public void clearInstantAppCookie() {
		delegate.clearInstantAppCookie();
	}

	@Override
	public void clearPackagePreferredActivities(String packageName) {
		delegate.clearPackagePreferredActivities(packageName);
	}

	@Override
	public String[] currentToCanonicalPackageNames(String[] packageNames) {
		return delegate.currentToCanonicalPackageNames(packageNames);
	}

	@Override
	public void extendVerificationTimeout(int id, int verificationCodeAt, long millisecondsToDelay) {
		delegate.extendVerificationTimeout(id, verificationCodeAt, millisecondsToDelay);
	}

	/**
	 * A NameNotFoundException from the delegate is not caught here and reaches the caller
	 * unchanged. The same holds for every override in this class that declares a checked
	 * exception.
	 */
	@Override
	public Drawable getActivityBanner(ComponentName name) throws NameNotFoundException {
		return delegate.getActivityBanner(name);
	}

	@Override
	public Drawable getActivityBanner(Intent intent) throws NameNotFoundException {
		return delegate.getActivityBanner(intent);
	}

	@Override
	public Drawable getActivityIcon(ComponentName name) throws NameNotFoundException {
		return delegate.getActivityIcon(name);
	}

	@Override
	public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
		return delegate.getActivityIcon(intent);
	}

	/**
	 * The flags word goes to the delegate as received, so callers get whatever detail those flags
	 * ask for and no bits are added or removed.
	 */
	@Override
	public ActivityInfo getActivityInfo(ComponentName name, int flags) throws NameNotFoundException {
		return delegate.getActivityInfo(name, flags);
	}

	@Override
	public Drawable getActivityLogo(ComponentName name) throws NameNotFoundException {
		return delegate.getActivityLogo(name);
	}

	@Override
	public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
		return delegate.getActivityLogo(intent);
	}

	@Override
	public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
		return delegate.getAllPermissionGroups(flags);
	}

	/**
	 * The ApplicationInfo overloads declare no checked exception, while the String overloads can
	 * throw NameNotFoundException, matching the superclass signatures they override.
	 */
	@Override
	public Drawable getApplicationBanner(ApplicationInfo info) {
		return delegate.getApplicationBanner(info);
	}

	@Override
	public Drawable getApplicationBanner(String packageName) throws NameNotFoundException {
		return delegate.getApplicationBanner(packageName);
	}

	@Override
	public int getApplicationEnabledSetting(String packageName) {
		return delegate.getApplicationEnabledSetting(packageName);
	}

	@Override
	public Drawable getApplicationIcon(ApplicationInfo info) {
		return delegate.getApplicationIcon(info);
	}

	@Override
	public Drawable getApplicationIcon(String packageName) throws NameNotFoundException {
		return delegate.getApplicationIcon(packageName);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
		return delegate.getApplicationInfo(packageName, flags);
	}

	@Override
	public CharSequence getApplicationLabel(ApplicationInfo info) {
		return delegate.getApplicationLabel(info);
	}

	@Override
	public Drawable getApplicationLogo(ApplicationInfo info) {
		return delegate.getApplicationLogo(info);
	}

	@Override
	public Drawable getApplicationLogo(String packageName) throws NameNotFoundException {
		return delegate.getApplicationLogo(packageName);
	}

	@Override
	public ChangedPackages getChangedPackages(int sequenceNumber) {
		return delegate.getChangedPackages(sequenceNumber);
	}

	@Override
	public int getComponentEnabledSetting(ComponentName name) {
		return delegate.getComponentEnabledSetting(name);
	}

	/**
	 * No icon is built or cached here, so each call returns whatever Drawable the delegate hands
	 * back.
	 */
	@Override
	public Drawable getDefaultActivityIcon() {
		return delegate.getDefaultActivityIcon();
	}

	@Override
	public Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo) {
		return delegate.getDrawable(packageName, resid, appInfo);
	}

	/**
	 * The executor and callback go to the delegate as given, so when and on which thread the
	 * callback runs is settled there, not here.
	 */
	@Override
	public void getGroupOfPlatformPermission(String permName, Executor executor, Consumer<String> callback) {
		delegate.getGroupOfPlatformPermission(permName, executor, callback);
	}

	@Override
	public List<ApplicationInfo> getInstalledApplications(int flags) {
		return delegate.getInstalledApplications(flags);
	}

	@Override
	public List<PackageInfo> getInstalledPackages(int flags) {
		return delegate.getInstalledPackages(flags);
	}

	@Override
	public String getInstallerPackageName(String packageName) {
		return delegate.getInstallerPackageName(packageName);
	}

	/**
	 * The array is returned exactly as the delegate gives it, with no copy made here, so any
	 * sharing of it is decided by the delegate.
	 */
	@Override
	public byte[] getInstantAppCookie() {
		return delegate.getInstantAppCookie();
	}

	/**
	 * getInstantAppCookieMaxSize further down forwards separately, so both size queries come from
	 * the delegate but can be overridden one at a time.
	 */
	@Override
	public int getInstantAppCookieMaxBytes() {
		return delegate.getInstantAppCookieMaxBytes();
	}

	@Override
	public InstrumentationInfo getInstrumentationInfo(ComponentName name, int flags) throws NameNotFoundException {
		return delegate.getInstrumentationInfo(name, flags);
	}

	@Override
	public Intent getLaunchIntentForPackage(String packageName) {
		return delegate.getLaunchIntentForPackage(packageName);
	}

	@Override
	public Intent getLeanbackLaunchIntentForPackage(String packageName) {
		return delegate.getLeanbackLaunchIntentForPackage(packageName);
	}

	@Override
	public String getNameForUid(int uid) {
		return delegate.getNameForUid(uid);
	}

	@Override
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		return delegate.getPackageArchiveInfo(archiveFilePath, flags);
	}

	@Override
	public int[] getPackageGids(String packageName) throws NameNotFoundException {
		return delegate.getPackageGids(packageName);
	}

	@Override
	public int[] getPackageGids(String packageName, int flags) throws NameNotFoundException {
		return delegate.getPackageGids(packageName, flags);
	}

	/**
	 * Both getPackageInfo overloads forward separately. An override of one in a subclass leaves
	 * the other on the delegate's behaviour.
	 */
	@Override
	public PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags) throws NameNotFoundException {
		return delegate.getPackageInfo(versionedPackage, flags);
	}

	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		return delegate.getPackageInfo(packageName, flags);
	}

	/**
	 * The installer object itself comes from the delegate, so sessions opened through it bypass
	 * this wrapper entirely.
	 */
	@Override
	public PackageInstaller getPackageInstaller() {
		return delegate.getPackageInstaller();
	}

	@Override
	public int getPackageUid(String packageName, int flags) throws NameNotFoundException {
		return delegate.getPackageUid(packageName, flags);
	}

	@Override
	public String[] getPackagesForUid(int uid) {
		return delegate.getPackagesForUid(uid);
	}

	@Override
	public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions, int flags) {
		return delegate.getPackagesHoldingPermissions(permissions, flags);
	}

	@Override
	public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws NameNotFoundException {
		return delegate.getPermissionGroupInfo(name, flags);
	}

	@Override
	public PermissionInfo getPermissionInfo(String name, int flags) throws NameNotFoundException {
		return delegate.getPermissionInfo(name, flags);
	}

	/**
	 * As with getGroupOfPlatformPermission, the delivery of the list to the callback is left to
	 * the delegate and its use of the executor.
	 */
	@Override
	public void getPlatformPermissionsForGroup(String permGroupName, Executor executor, Consumer<List<String>> callback) {
		delegate.getPlatformPermissionsForGroup(permGroupName, executor, callback);
	}

	/**
	 * outFilters and outActivities are the caller's own lists, passed by reference, so anything
	 * the delegate adds to them lands directly in the caller's lists, alongside the returned int.
	 */
	@Override
	public int getPreferredActivities(List<IntentFilter> outFilters, List<ComponentName> outActivities,
			String packageName) {
		return delegate.getPreferredActivities(outFilters, outActivities, packageName);
	}

	@Override
	public List<PackageInfo> getPreferredPackages(int flags) {
		return delegate.getPreferredPackages(flags);
	}

	/**
	 * A NameNotFoundException for an unknown component propagates from the delegate. The
	 * package-name overload below works the same way.
	 */
	@Override
	public Property getProperty(String propertyName, ComponentName component) throws NameNotFoundException {
		return delegate.getProperty(propertyName, component);
	}

	@Override
	public Property getProperty(String propertyName, String packageName) throws NameNotFoundException {
		return delegate.getProperty(propertyName, packageName);
	}

	@Override
	public ProviderInfo getProviderInfo(ComponentName name, int flags) throws NameNotFoundException {
		return delegate.getProviderInfo(name, flags);
	}

	@Override
	public ActivityInfo getReceiverInfo(ComponentName name, int flags) throws NameNotFoundException {
		return delegate.getReceiverInfo(name, flags);
	}

	/**
	 * All four getResourcesForApplication-style lookups, including the Configuration overload,
	 * forward one to one. None of them falls back to another overload.
	 */
	@Override
	public Resources getResourcesForActivity(ComponentName name) throws NameNotFoundException {
		return delegate.getResourcesForActivity(name);
	}

	@Override
	public Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
		return delegate.getResourcesForApplication(app);
	}

	@Override
	public Resources getResourcesForApplication(ApplicationInfo app, Configuration configuration)
			throws NameNotFoundException {
		return delegate.getResourcesForApplication(app, configuration);
	}

	@Override
	public Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
		return delegate.getResourcesForApplication(appPackageName);
	}

	@Override
	public ServiceInfo getServiceInfo(ComponentName name, int flags) throws NameNotFoundException {
		return delegate.getServiceInfo(name, flags);
	}

	@Override
	public List<SharedLibraryInfo> getSharedLibraries(int flags) {
		return delegate.getSharedLibraries(flags);
	}

	@Override
	public FeatureInfo[] getSystemAvailableFeatures() {
		return delegate.getSystemAvailableFeatures();
	}

	@Override
	public String[] getSystemSharedLibraryNames() {
		return delegate.getSystemSharedLibraryNames();
	}

	@Override
	public int getTargetSdkVersion(String packageName) throws NameNotFoundException {
		return delegate.getTargetSdkVersion(packageName);
	}

	@Override
	public CharSequence getText(String packageName, int resid, ApplicationInfo appInfo) {
		return delegate.getText(packageName, resid, appInfo);
	}

	/**
	 * The source drawable, user and badge rectangle go to the delegate as received, so any change
	 * to badgeLocation is made by the delegate on the caller's own Rect.
	 */
	@Override
	public Drawable getUserBadgedDrawableForDensity(Drawable drawable, UserHandle user, Rect badgeLocation,
			int badgeDensity) {
		return delegate.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity);
	}

	@Override
	public Drawable getUserBadgedIcon(Drawable drawable, UserHandle user) {
		return delegate.getUserBadgedIcon(drawable, user);
	}

	@Override
	public CharSequence getUserBadgedLabel(CharSequence label, UserHandle user) {
		return delegate.getUserBadgedLabel(label, user);
	}

	@Override
	public XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo) {
		return delegate.getXml(packageName, resid, appInfo);
	}

	@Override
	public boolean hasSystemFeature(String name) {
		return delegate.hasSystemFeature(name);
	}

	/**
	 * The version argument is handed over unchanged, so the version check itself is done by the
	 * delegate.
	 */
	@Override
	public boolean hasSystemFeature(String name, int version) {
		return delegate.hasSystemFeature(name, version);
	}

	/**
	 * The no-argument form asks about the calling context and the String form about a named
	 * package. Each reaches its matching delegate method.
	 */
	@Override
	public boolean isInstantApp() {
		return delegate.isInstantApp();
	}

	@Override
	public boolean isInstantApp(String packageName) {
		return delegate.isInstantApp(packageName);
	}

	@Override
	public boolean isPermissionRevokedByPolicy(String permName, String packageName) {
		return delegate.isPermissionRevokedByPolicy(permName, packageName);
	}

	@Override
	public boolean isSafeMode() {
		return delegate.isSafeMode();
	}

	/**
	 * Each query…Property method forwards to the delegate method of the same component kind. None
	 * of them reuses another's result.
	 */
	@Override
	public List<Property> queryActivityProperty(String propertyName) {
		return delegate.queryActivityProperty(propertyName);
	}

	@Override
	public List<Property> queryApplicationProperty(String propertyName) {
		return delegate.queryApplicationProperty(propertyName);
	}

	@Override
	public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
		return delegate.queryBroadcastReceivers(intent, flags);
	}

	@Override
	public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
		return delegate.queryContentProviders(processName, uid, flags);
	}

	@Override
	public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
		return delegate.queryInstrumentation(targetPackage, flags);
	}

	/**
	 * The returned list is the delegate's own object, so the caller receives exactly what the
	 * delegate returns and nothing is filtered or re-sorted here.
	 */
	@Override
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		return delegate.queryIntentActivities(intent, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent,
			int flags) {
		return delegate.queryIntentActivityOptions(caller, specifics, intent, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags) {
		return delegate.queryIntentContentProviders(intent, flags);
	}

	@Override
	public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
		return delegate.queryIntentServices(intent, flags);
	}

	@Override
	public List<PermissionInfo> queryPermissionsByGroup(String group, int flags) throws NameNotFoundException {
		return delegate.queryPermissionsByGroup(group, flags);
	}

	@Override
	public List<Property> queryProviderProperty(String propertyName) {
		return delegate.queryProviderProperty(propertyName);
	}

	@Override
	public List<Property> queryReceiverProperty(String propertyName) {
		return delegate.queryReceiverProperty(propertyName);
	}

	@Override
	public List<Property> queryServiceProperty(String propertyName) {
		return delegate.queryServiceProperty(propertyName);
	}

	@Override
	public void removePackageFromPreferred(String packageName) {
		delegate.removePackageFromPreferred(packageName);
	}

	@Override
	public void removePermission(String name) {
		delegate.removePermission(name);
	}

	/**
	 * Both CertificateEncodingException and NameNotFoundException pass through from the delegate.
	 * The listener is registered on the delegate, so its results are delivered by the delegate.
	 */
	@Override
	public void requestChecksums(String packageName, boolean includeSplits, int optional, List<Certificate> trustedInstallers, OnChecksumsReadyListener listener) throws CertificateEncodingException, NameNotFoundException {
		delegate.requestChecksums(packageName, includeSplits, optional, trustedInstallers, listener);
	}

	@Override
	public ResolveInfo resolveActivity(Intent intent, int flags) {
		return delegate.resolveActivity(intent, flags);
	}

	@Override
	public ProviderInfo resolveContentProvider(String name, int flags) {
		return delegate.resolveContentProvider(name, flags);
	}

	@Override
	public ResolveInfo resolveService(Intent intent, int flags) {
		return delegate.resolveService(intent, flags);
	}

	@Override
	public void setApplicationCategoryHint(String packageName, int categoryHint) {
		delegate.setApplicationCategoryHint(packageName, categoryHint);
	}

	/**
	 * newState and flags are forwarded as received, and nothing is remembered here, so a later
	 * getApplicationEnabledSetting reads the state back from the delegate.
	 */
	@Override
	public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
		delegate.setApplicationEnabledSetting(packageName, newState, flags);
	}

	@Override
	public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
		delegate.setComponentEnabledSetting(componentName, newState, flags);
	}

	@Override
	public void setInstallerPackageName(String targetPackage, String installerPackageName) {
		delegate.setInstallerPackageName(targetPackage, installerPackageName);
	}

	/**
	 * The cookie array is passed as the caller's own object, not a copy. setInstantAppCookie
	 * further down forwards separately and returns the delegate's boolean instead of nothing.
	 */
	@Override
	public void updateInstantAppCookie(byte[] cookie) {
		delegate.updateInstantAppCookie(cookie);
	}

	@Override
	public void verifyPendingInstall(int id, int verificationCode) {
		delegate.verifyPendingInstall(id, verificationCode);
	}

	@Override
	public void addCrossProfileIntentFilter(IntentFilter filter, int sourceUserId, int targetUserId, int flags) {
		delegate.addCrossProfileIntentFilter(filter, sourceUserId, targetUserId, flags);
	}

	/**
	 * The listener is registered on the delegate under the same object reference. It can be
	 * removed through removeOnPermissionsChangeListener here or on the delegate with that same
	 * object.
	 */
	@Override
	public void addOnPermissionsChangeListener(PackageManager.OnPermissionsChangedListener listener) {
		delegate.addOnPermissionsChangeListener(listener);
	}

	@Override
	public boolean arePermissionsIndividuallyControlled() {
		return delegate.arePermissionsIndividuallyControlled();
	}

	/**
	 * The observer goes to the delegate, which then decides whether and when it is notified. This
	 * wrapper sees none of those notifications.
	 */
	@Override
	public void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
		delegate.clearApplicationUserData(packageName, observer);
	}

	@Override
	public void clearCrossProfileIntentFilters(int sourceUserId) {
		delegate.clearCrossProfileIntentFilters(sourceUserId);
	}

	@Override
	public void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) {
		delegate.deleteApplicationCacheFiles(packageName, observer);
	}

	@Override
	public void deleteApplicationCacheFilesAsUser(String packageName, int userId, IPackageDataObserver observer) {
		delegate.deleteApplicationCacheFilesAsUser(packageName, userId, observer);
	}

	/**
	 * Deletion flags and the observer reach the delegate unaltered. deletePackageAsUser below adds
	 * only the userId argument.
	 */
	@Override
	public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
		delegate.deletePackage(packageName, observer, flags);
	}

	@Override
	public void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int flags, int userId) {
		delegate.deletePackageAsUser(packageName, observer, flags, userId);
	}

	@Override
	public void flushPackageRestrictionsAsUser(int userId) {
		delegate.flushPackageRestrictionsAsUser(userId);
	}

	/**
	 * volumeUuid and the requested size are forwarded unchanged, and the IntentSender is left for
	 * the delegate to use.
	 */
	@Override
	public void freeStorage(String volumeUuid, long freeStorageSize, IntentSender pi) {
		delegate.freeStorage(volumeUuid, freeStorageSize, pi);
	}

	@Override
	public void freeStorageAndNotify(String volumeUuid, long idealStorageSize, IPackageDataObserver observer) {
		delegate.freeStorageAndNotify(volumeUuid, idealStorageSize, observer);
	}

	@Override
	public List<IntentFilter> getAllIntentFilters(String packageName) {
		return delegate.getAllIntentFilters(packageName);
	}

	@Override
	public boolean getApplicationHiddenSettingAsUser(String packageName, UserHandle user) {
		return delegate.getApplicationHiddenSettingAsUser(packageName, user);
	}

	/**
	 * The userId goes to the delegate as given, with no mapping to or from the calling user. The
	 * same holds for every …AsUser override here.
	 */
	@Override
	public ApplicationInfo getApplicationInfoAsUser(String packageName, int flags, int userId) throws PackageManager.NameNotFoundException {
		return delegate.getApplicationInfoAsUser(packageName, flags, userId);
	}

	@Override
	public Intent getCarLaunchIntentForPackage(String packageName) {
		return delegate.getCarLaunchIntentForPackage(packageName);
	}

	@Override
	public String getDefaultBrowserPackageNameAsUser(int userId) {
		return delegate.getDefaultBrowserPackageNameAsUser(userId);
	}

	/**
	 * Like getPreferredActivities, this fills the caller's outActivities list through the delegate
	 * and returns the delegate's ComponentName.
	 */
	@Override
	public ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
		return delegate.getHomeActivities(outActivities);
	}

	@Override
	public int getInstallReason(String packageName, UserHandle user) {
		return delegate.getInstallReason(packageName, user);
	}

	@Override
	public List<ApplicationInfo> getInstalledApplicationsAsUser(int flags, int userId) {
		return delegate.getInstalledApplicationsAsUser(flags, userId);
	}

	@Override
	public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
		return delegate.getInstalledPackagesAsUser(flags, userId);
	}

	@Override
	public String getInstantAppAndroidId(String packageName, UserHandle user) {
		return delegate.getInstantAppAndroidId(packageName, user);
	}

	/**
	 * Forwards separately from getInstantAppCookieMaxBytes, so overriding one of the two does not
	 * change the other.
	 */
	@Override
	public int getInstantAppCookieMaxSize() {
		return delegate.getInstantAppCookieMaxSize();
	}

	@Override
	public Drawable getInstantAppIcon(String packageName) {
		return delegate.getInstantAppIcon(packageName);
	}

	@Override
	public ComponentName getInstantAppInstallerComponent() {
		return delegate.getInstantAppInstallerComponent();
	}

	@Override
	public ComponentName getInstantAppResolverSettingsComponent() {
		return delegate.getInstantAppResolverSettingsComponent();
	}

	@Override
	public List<InstantAppInfo> getInstantApps() {
		return delegate.getInstantApps();
	}

	@Override
	public List<IntentFilterVerificationInfo> getIntentFilterVerifications(String packageName) {
		return delegate.getIntentFilterVerifications(packageName);
	}

	@Override
	public int getIntentVerificationStatusAsUser(String packageName, int userId) {
		return delegate.getIntentVerificationStatusAsUser(packageName, userId);
	}

	@Override
	public KeySet getKeySetByAlias(String packageName, String alias) {
		return delegate.getKeySetByAlias(packageName, alias);
	}

	/**
	 * Because movePackage and movePrimaryStorage also forward unchanged, an int they return
	 * reaches the delegate's getMoveStatus with no translation.
	 */
	@Override
	public int getMoveStatus(int moveId) {
		return delegate.getMoveStatus(moveId);
	}

	@Override
	public String[] getNamesForUids(int[] uids) {
		return delegate.getNamesForUids(uids);
	}

	@Override
	public List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo app) {
		return delegate.getPackageCandidateVolumes(app);
	}

	@Override
	public VolumeInfo getPackageCurrentVolume(ApplicationInfo app) {
		return delegate.getPackageCurrentVolume(app);
	}

	@Override
	public PackageInfo getPackageInfoAsUser(String packageName, int flags, int userId) throws PackageManager.NameNotFoundException {
		return delegate.getPackageInfoAsUser(packageName, flags, userId);
	}

	@Override
	public void getPackageSizeInfoAsUser(String packageName, int userId, IPackageStatsObserver observer) {
		delegate.getPackageSizeInfoAsUser(packageName, userId, observer);
	}

	@Override
	public int getPackageUidAsUser(String packageName, int flags, int userId) throws PackageManager.NameNotFoundException {
		return delegate.getPackageUidAsUser(packageName, flags, userId);
	}

	/**
	 * The two getPackageUidAsUser overloads differ only by the flags argument, and each calls the
	 * delegate overload with the same parameter list.
	 */
	@Override
	public int getPackageUidAsUser(String packageName, int userId) throws PackageManager.NameNotFoundException {
		return delegate.getPackageUidAsUser(packageName, userId);
	}

	@Override
	public int getPermissionFlags(String permName, String packageName, UserHandle user) {
		return delegate.getPermissionFlags(permName, packageName, user);
	}

	@Override
	public List<VolumeInfo> getPrimaryStorageCandidateVolumes() {
		return delegate.getPrimaryStorageCandidateVolumes();
	}

	@Override
	public VolumeInfo getPrimaryStorageCurrentVolume() {
		return delegate.getPrimaryStorageCurrentVolume();
	}

	@Override
	public Resources getResourcesForApplicationAsUser(String appPackageName, int userId) throws PackageManager.NameNotFoundException {
		return delegate.getResourcesForApplicationAsUser(appPackageName, userId);
	}

	@Override
	public String getServicesSystemSharedLibraryPackageName() {
		return delegate.getServicesSystemSharedLibraryPackageName();
	}

	@Override
	public List<SharedLibraryInfo> getSharedLibrariesAsUser(int flags, int userId) {
		return delegate.getSharedLibrariesAsUser(flags, userId);
	}

	@Override
	public String getSharedSystemSharedLibraryPackageName() {
		return delegate.getSharedSystemSharedLibraryPackageName();
	}

	@Override
	public KeySet getSigningKeySet(String packageName) {
		return delegate.getSigningKeySet(packageName);
	}

	@Override
	public int getUidForSharedUser(String sharedUserName) throws PackageManager.NameNotFoundException {
		return delegate.getUidForSharedUser(sharedUserName);
	}

	@Override
	public Drawable getUserBadgeForDensity(UserHandle user, int density) {
		return delegate.getUserBadgeForDensity(user, density);
	}

	@Override
	public Drawable getUserBadgeForDensityNoBackground(UserHandle user, int density) {
		return delegate.getUserBadgeForDensityNoBackground(user, density);
	}

	@Override
	public VerifierDeviceIdentity getVerifierDeviceIdentity() {
		return delegate.getVerifierDeviceIdentity();
	}

	@Override
	public void grantRuntimePermission(String packageName, String permName, UserHandle user) {
		delegate.grantRuntimePermission(packageName, permName, user);
	}

	/**
	 * Both installExistingPackage overloads propagate NameNotFoundException. The one-argument form
	 * calls the delegate's one-argument form, not this two-argument override.
	 */
	@Override
	public int installExistingPackage(String packageName, int installReason) throws PackageManager.NameNotFoundException {
		return delegate.installExistingPackage(packageName, installReason);
	}

	@Override
	public int installExistingPackage(String packageName) throws PackageManager.NameNotFoundException {
		return delegate.installExistingPackage(packageName);
	}

	@Override
	public int installExistingPackageAsUser(String packageName, int userId) throws PackageManager.NameNotFoundException {
		return delegate.installExistingPackageAsUser(packageName, userId);
	}

	@Override
	public boolean isPackageAvailable(String packageName) {
		return delegate.isPackageAvailable(packageName);
	}

	@Override
	public boolean isPackageSuspendedForUser(String packageName, int userId) {
		return delegate.isPackageSuspendedForUser(packageName, userId);
	}

	@Override
	public boolean isSignedBy(String packageName, KeySet ks) {
		return delegate.isSignedBy(packageName, ks);
	}

	@Override
	public boolean isSignedByExactly(String packageName, KeySet ks) {
		return delegate.isSignedByExactly(packageName, ks);
	}

	@Override
	public boolean isUpgrade() {
		return delegate.isUpgrade();
	}

	@Override
	public boolean isWirelessConsentModeEnabled() {
		return delegate.isWirelessConsentModeEnabled();
	}

	@Override
	public Drawable loadItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
		return delegate.loadItemIcon(itemInfo, appInfo);
	}

	@Override
	public Drawable loadUnbadgedItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
		return delegate.loadUnbadgedItemIcon(itemInfo, appInfo);
	}

	/**
	 * The VolumeInfo is passed by reference, and the returned int comes straight from the
	 * delegate.
	 */
	@Override
	public int movePackage(String packageName, VolumeInfo vol) {
		return delegate.movePackage(packageName, vol);
	}

	@Override
	public int movePrimaryStorage(VolumeInfo vol) {
		return delegate.movePrimaryStorage(vol);
	}

	@Override
	public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent intent, int flags, int userId) {
		return delegate.queryBroadcastReceiversAsUser(intent, flags, userId);
	}

	@Override
	public List<ResolveInfo> queryIntentActivitiesAsUser(Intent intent, int flags, int userId) {
		return delegate.queryIntentActivitiesAsUser(intent, flags, userId);
	}

	@Override
	public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent intent, int flags, int userId) {
		return delegate.queryIntentContentProvidersAsUser(intent, flags, userId);
	}

	@Override
	public List<ResolveInfo> queryIntentServicesAsUser(Intent intent, int flags, int userId) {
		return delegate.queryIntentServicesAsUser(intent, flags, userId);
	}

	/**
	 * The callback is handed to the delegate, which decides when it runs.
	 */
	@Override
	public void registerDexModule(String dexModule, PackageManager.DexModuleRegisterCallback callback) {
		delegate.registerDexModule(dexModule, callback);
	}

	/**
	 * The callback and Handler go to the delegate. Unregistering must go through
	 * unregisterMoveCallback with the same callback object so the delegate can match it.
	 */
	@Override
	public void registerMoveCallback(PackageManager.MoveCallback callback, Handler handler) {
		delegate.registerMoveCallback(callback, handler);
	}

	@Override
	public void removeOnPermissionsChangeListener(PackageManager.OnPermissionsChangedListener listener) {
		delegate.removeOnPermissionsChangeListener(listener);
	}

	/**
	 * This replace variant reaches the delegate, while addUniquePreferredActivity does nothing.
	 */
	@Override
	public void replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
		delegate.replacePreferredActivity(filter, match, set, activity);
	}

	@Override
	public ResolveInfo resolveActivityAsUser(Intent intent, int flags, int userId) {
		return delegate.resolveActivityAsUser(intent, flags, userId);
	}

	@Override
	public ProviderInfo resolveContentProviderAsUser(String name, int flags, int userId) {
		return delegate.resolveContentProviderAsUser(name, flags, userId);
	}

	@Override
	public ResolveInfo resolveServiceAsUser(Intent intent, int flags, int userId) {
		return delegate.resolveServiceAsUser(intent, flags, userId);
	}

	@Override
	public void revokeRuntimePermission(String packageName, String permName, UserHandle user) {
		delegate.revokeRuntimePermission(packageName, permName, user);
	}

	/**
	 * The delegate's boolean is returned unchanged, so any failure it reports reaches the caller
	 * as false.
	 */
	@Override
	public boolean setApplicationHiddenSettingAsUser(String packageName, boolean hidden, UserHandle user) {
		return delegate.setApplicationHiddenSettingAsUser(packageName, hidden, user);
	}

	@Override
	public boolean setDefaultBrowserPackageNameAsUser(String packageName, int userId) {
		return delegate.setDefaultBrowserPackageNameAsUser(packageName, userId);
	}

	@Override
	public boolean setInstantAppCookie(byte[] cookie) {
		return delegate.setInstantAppCookie(cookie);
	}

	@Override
	public void setUpdateAvailable(String packageName, boolean updateAvailable) {
		delegate.setUpdateAvailable(packageName, updateAvailable);
	}

	@Override
	public boolean shouldShowRequestPermissionRationale(String permName) {
		return delegate.shouldShowRequestPermissionRationale(permName);
	}

	/**
	 * Pairs with registerMoveCallback: it forwards the same reference so the delegate can find and
	 * drop the callback it registered earlier.
	 */
	@Override
	public void unregisterMoveCallback(PackageManager.MoveCallback callback) {
		delegate.unregisterMoveCallback(callback);
	}

	@Override
	public boolean updateIntentVerificationStatusAsUser(String packageName, int status, int userId) {
		return delegate.updateIntentVerificationStatusAsUser(packageName, status, userId);
	}

	/**
	 * flagMask and flagValues reach the delegate untouched, so no permission flag bits are set or
	 * cleared by this wrapper.
	 */
	@Override
	public void updatePermissionFlags(String permName, String packageName, int flagMask, int flagValues, UserHandle user) {
		delegate.updatePermissionFlags(permName, packageName, flagMask, flagValues, user);
	}

	/**
	 * failedDomains is the caller's own list, passed by reference along with the id and
	 * verificationCode.
	 */
	@Override
	public void verifyIntentFilter(int id, int verificationCode, List<String> failedDomains) {
		delegate.verifyIntentFilter(id, verificationCode, failedDomains);
	}
}
