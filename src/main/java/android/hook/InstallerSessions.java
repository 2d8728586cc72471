/*
 * Keeps the package service's installer sessions in a map keyed by id and serves each one as a
 * binder session object. createSession fills a SessionInfo from the params and the caller.
 * openSession marks the session active and hands the Session to the client, which writes APK files
 * into a per-session staging directory through openWrite or write. commit seals the session,
 * installs each staged file through the package service until one fails, removes the session and
 * its directory, and sends the outcome to the status receiver. Creation, badging, activity,
 * progress and finish are broadcast to the callbacks registered for the session's user.
 */
package android.hook;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.Checksum;
import android.content.pm.DataLoaderParamsParcel;
import android.content.pm.IOnChecksumsReadyListener;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainSet;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.SparseArray;

import com.jalsatix.virtual.core.SandboxEngine;
import com.jalsatix.virtual.models.SessionInfo;
import com.jalsatix.virtual.models.SessionParams;
import com.jalsatix.virtual.tool.utils.SLog;

import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The installer sessions of the package service. A session stages the APKs its client writes and
 * installs them through the package service on commit.
 */
class InstallerSessions {
    private static final String TAG = "InstallerSessions";
    /**
     * notify casts each broadcast cookie to int and compares it with the session's userId, so each
     * registration must carry an Integer user id as its cookie.
     */
    final RemoteCallbackList<IPackageInstallerCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Every access holds this map's own monitor. A session leaves the map only in finish, which
     * runs on commit or abandon.
     */
    private final SparseArray<Session> sessions = new SparseArray<>();
    private final PackageService service;
    /**
     * Ids start at 1 and only grow under the sessions lock, so a finished session's id is not
     * handed out again by this object.
     */
    private int nextSessionId = 1;

    InstallerSessions(PackageService service) {
        this.service = service;
    }

    int createSession(SessionParams params, String installerPackageName, int userId, int installerUid) {
        Session session;
        synchronized (sessions) {
            // The id is taken and the session is stored in one locked step, so two concurrent
            // creates get distinct ids.
            session = new Session(nextSessionId++, params);
            sessions.put(session.info.sessionId, session);
        }
        // These fields are filled after the session is already in the map. Mode, size, package,
        // icon and label are reported from this copy later, while install flags are always read
        // from params itself.
        session.info.userId = userId;
        session.info.installerPackageName = installerPackageName;
        session.info.installerUid = installerUid;
        session.info.mode = params.mode;
        session.info.sizeBytes = params.sizeBytes;
        session.info.appPackageName = params.appPackageName;
        session.info.appIcon = params.appIcon;
        session.info.appLabel = params.appLabel;
        // Only callbacks registered for userId hear about the new session.
        notify(session, callback -> callback.onSessionCreated(session.info.sessionId));
        return session.info.sessionId;
    }

    /**
     * Returns null for an unknown or finished id. Most callers then do nothing; openSession throws
     * instead.
     */
    private Session getSession(int sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    /**
     * An unknown or finished id throws SecurityException rather than returning null. The returned
     * Session is the binder object the client drives.
     */
    IPackageInstallerSession openSession(int sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            throw new SecurityException("unknown session " + sessionId);
        }
        // onSessionActiveChanged fires only if the session was inactive before.
        session.setActive(true);
        return session;
    }

    SessionInfo getSessionInfo(int sessionId) {
        Session session = getSession(sessionId);
        // Returns the live SessionInfo object, so later changes to the session show through it.
        return session == null ? null : session.info;
    }

    /** The user's sessions; only those of the installer when one is named. */
    List<SessionInfo> getSessions(String installerPackageName, int userId) {
        List<SessionInfo> result = new ArrayList<>();
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                SessionInfo info = sessions.valueAt(i).info;
                // With a null installer name, every session of the user is returned. With a name,
                // only sessions whose installerPackageName equals it exactly are returned, so a
                // session with a null installer name never matches.
                if (info.userId == userId && (installerPackageName == null
                        || installerPackageName.equals(info.installerPackageName))) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    void updateAppIcon(int sessionId, Bitmap appIcon) {
        Session session = getSession(sessionId);
        if (session != null) {
            session.info.appIcon = appIcon;
            // Icon and label changes both fire onSessionBadgingChanged. An unknown id is ignored.
            notify(session, callback -> callback.onSessionBadgingChanged(sessionId));
        }
    }

    void updateAppLabel(int sessionId, String appLabel) {
        Session session = getSession(sessionId);
        if (session != null) {
            session.info.appLabel = appLabel;
            notify(session, callback -> callback.onSessionBadgingChanged(sessionId));
        }
    }

    void abandonSession(int sessionId) {
        Session session = getSession(sessionId);
        // A second abandon finds nothing in the map and does nothing.
        if (session != null) {
            session.abandon();
        }
    }

    /** A session whose permissions the user refused is abandoned. */
    void setPermissionsResult(int sessionId, boolean accepted) {
        // An accepted result changes nothing here.
        if (!accepted) {
            abandonSession(sessionId);
        }
    }

    /**
     * Lets notify's callers pass a lambda whose remote call may throw RemoteException.
     */
    private interface CallbackCall {
        void call(IPackageInstallerCallback callback) throws RemoteException;
    }

    /** Tells the callbacks registered for the session's user. */
    private void notify(Session session, CallbackCall call) {
        // The lock serialises broadcasts, because RemoteCallbackList allows only one
        // beginBroadcast at a time before its finishBroadcast.
        synchronized (callbacks) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                if ((int) callbacks.getBroadcastCookie(i) == session.info.userId) {
                    try {
                        call.call(callbacks.getBroadcastItem(i));
                    } catch (RemoteException e) {
                        SLog.w(TAG, "callback error:%s", e);
                    }
                }
            }
            callbacks.finishBroadcast();
        }
    }

    private class Session extends IPackageInstallerSession.Stub {
        final SessionInfo info = new SessionInfo();
        final SessionParams params;
        final File stageDir;

        Session(int sessionId, SessionParams params) {
            this.params = params;
            info.sessionId = sessionId;
            // The staging directory lives under the library root and is named after the session
            // id. It is created lazily by openWrite and deleted on finish.
            stageDir = new File(LibraryPaths.getRoot(), "data/app-staging/session_" + sessionId);
        }

        void setActive(boolean active) {
            // The broadcast is skipped when the flag does not change, so repeated opens or closes
            // notify only once.
            if (info.active != active) {
                info.active = active;
                InstallerSessions.this.notify(this, callback -> callback.onSessionActiveChanged(info.sessionId, active));
            }
        }

        /**
         * Removes the session from the map first so lookups stop finding it, then deletes the
         * staged files, then reports the outcome. A client still holding this binder can call it,
         * but its id is gone from the service.
         */
        private void finish(boolean success) {
            synchronized (sessions) {
                sessions.remove(info.sessionId);
            }
            FileUtils.deleteDir(stageDir);
            InstallerSessions.this.notify(this, callback -> callback.onSessionFinished(info.sessionId, success));
        }

        @Override
        public void setClientProgress(float progress) {
            info.progress = progress;
            InstallerSessions.this.notify(this, callback -> callback.onSessionProgressChanged(info.sessionId, progress));
        }

        @Override
        public void addClientProgress(float progress) {
            // Adds to the stored progress without clamping: from 0.25, adding 0.5 sets and
            // broadcasts 0.75.
            setClientProgress(info.progress + progress);
        }

        @Override
        public String[] getNames() {
            // File.list returns null when the directory was never created or has been deleted. An
            // empty array is returned instead, so commit then installs nothing.
            String[] names = stageDir.list();
            return names == null ? new String[0] : names;
        }

        @Override
        public ParcelFileDescriptor openWrite(String name, long offsetBytes, long lengthBytes) throws RemoteException {
            // Writes are refused once commit or seal has set sealed; reads are not.
            if (info.sealed) {
                throw new SecurityException("session " + info.sessionId + " is sealed");
            }
            try {
                LibraryPaths.ensureDir(stageDir, true);
                // Only the last path segment of name is kept and .apk is appended, so "base"
                // becomes base.apk and "../x" becomes x.apk inside stageDir. Offset and length are
                // not applied here; the descriptor covers the whole file.
                return ParcelFileDescriptor.open(new File(stageDir, new File(name).getName() + ".apk"),
                        ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ParcelFileDescriptor openRead(String name) {
            try {
                return ParcelFileDescriptor.open(new File(stageDir, new File(name).getName() + ".apk"),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void removeSplit(String splitName) {
            // Uses the same name mapping as openWrite, so a split written as "config.en" is
            // removed as config.en.apk.
            FileUtils.deleteFile(new File(stageDir, new File(splitName).getName() + ".apk"));
        }

        @Override
        public void close() {
            // Closing only clears the active flag. Staged files stay, and the session can be
            // reopened.
            setActive(false);
        }

        /**
         * Installs each staged APK and reports the outcome to the status receiver as the platform
         * installer does: EXTRA_STATUS, the message, the session and the package.
         */
        @Override
        public void commit(IntentSender statusReceiver, boolean forTransfer) {
            info.sealed = true;
            // The result starts as INSTALL_FAILED_INVALID_APK, so a session with no staged files
            // reports that failure.
            int result = PackageManager.INSTALL_FAILED_INVALID_APK;
            String packageName = info.appPackageName;
            // Files are installed one by one in File.list order, which is unspecified. The first
            // failure stops the loop and becomes the result, even if earlier files were already
            // installed.
            for (String name : getNames()) {
                File apk = new File(stageDir, name);
                result = service.installPackage(apk.getPath(), params.installFlags);
                if (result != PackageManager.INSTALL_SUCCEEDED) {
                    break;
                }
            }
            boolean success = result == PackageManager.INSTALL_SUCCEEDED;
            // finish runs before the receiver is told, so the staging directory is gone and
            // onSessionFinished has fired by the time the status intent is sent.
            finish(success);
            if (statusReceiver != null) {
                Intent fillIn = new Intent();
                fillIn.putExtra(PackageInstaller.EXTRA_SESSION_ID, info.sessionId);
                fillIn.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
                // The internal install code is mapped to the public status and message, and is
                // also passed unchanged as the legacy status.
                fillIn.putExtra(PackageInstaller.EXTRA_STATUS, PackageManager.installStatusToPublicStatus(result));
                fillIn.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, PackageManager.installStatusToString(result));
                fillIn.putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, result);
                try {
                    // Sent from the engine's context with code 0 and no completion handler. A send
                    // failure is only logged.
                    statusReceiver.sendIntent(SandboxEngine.get().getContext(), 0, fillIn, null, null);
                } catch (IntentSender.SendIntentException e) {
                    SLog.w(TAG, "status error:%s", e);
                }
            }
        }

        @Override
        public void abandon() {
            finish(false);
        }

        @Override
        public void seal() {
            // Sealing only blocks further openWrite and write calls. Nothing is installed until
            // commit.
            info.sealed = true;
        }

        /**
         * The session is always single-package: no child ids, and its parent id is INVALID_ID.
         */
        @Override
        public boolean isMultiPackage() {
            return false;
        }

        @Override
        public int[] getChildSessionIds() {
            return new int[0];
        }

        @Override
        public int getParentSessionId() {
            return PackageInstaller.SessionInfo.INVALID_ID;
        }

        @Override
        public boolean isStaged() {
            return false;
        }

        @Override
        public int getInstallFlags() {
            // Read from params, not from info.
            return params.installFlags;
        }

        @Override
        public void write(String name, long offsetBytes, long lengthBytes, ParcelFileDescriptor fd) throws RemoteException {
            // openWrite applies the sealed check and the name mapping. Both auto-close streams
            // close their descriptors when the try block ends.
            try (FileChannel out = new ParcelFileDescriptor.AutoCloseOutputStream(openWrite(name, offsetBytes, lengthBytes)).getChannel();
                 ReadableByteChannel in = Channels.newChannel(new ParcelFileDescriptor.AutoCloseInputStream(fd))) {
                // transferFrom writes starting at offsetBytes in the file. A negative length asks
                // for Long.MAX_VALUE bytes, which means read until the source ends. For offset
                // 4096 and length 100, at most 100 bytes land at positions 4096 to 4195.
                out.transferFrom(in, offsetBytes, lengthBytes < 0 ? Long.MAX_VALUE : lengthBytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        // The sandbox's sessions stage plain APK files: child sessions, checksums, data loaders,
        // metadata, preapproval and transfer are not kept.

        @Override
        public void stageViaHardLink(String target) {
            throw new UnsupportedOperationException("stageViaHardLink");
        }

        @Override
        public void setChecksums(String name, Checksum[] checksums, byte[] signature) {
            throw new UnsupportedOperationException("setChecksums");
        }

        @Override
        public void requestChecksums(String name, int optional, int required, List trustedInstallers, IOnChecksumsReadyListener listener) {
            throw new UnsupportedOperationException("requestChecksums");
        }

        @Override
        public void transfer(String packageName) {
            throw new UnsupportedOperationException("transfer");
        }

        @Override
        public List<String> fetchPackageNames() {
            throw new UnsupportedOperationException("fetchPackageNames");
        }

        @Override
        public DataLoaderParamsParcel getDataLoaderParams() {
            // No data loader is kept, so this returns null rather than throwing.
            return null;
        }

        @Override
        public void addFile(int location, String name, long lengthBytes, byte[] metadata, byte[] signature) {
            throw new UnsupportedOperationException("addFile");
        }

        @Override
        public void removeFile(int location, String name) {
            throw new UnsupportedOperationException("removeFile");
        }

        @Override
        public void addChildSessionId(int sessionId) {
            throw new UnsupportedOperationException("addChildSessionId");
        }

        @Override
        public void removeChildSessionId(int sessionId) {
            throw new UnsupportedOperationException("removeChildSessionId");
        }

        @Override
        public void requestUserPreapproval(PackageInstaller.PreapprovalDetails details, IntentSender statusReceiver) {
            throw new UnsupportedOperationException("requestUserPreapproval");
        }

        /**
         * Neither persistence of the enabled setting nor update ownership is tracked, so both
         * report false.
         */
        @Override
        public boolean isApplicationEnabledSettingPersistent() {
            return false;
        }

        @Override
        public boolean isRequestUpdateOwnership() {
            return false;
        }

        @Override
        public ParcelFileDescriptor getAppMetadataFd() {
            return null;
        }

        @Override
        public ParcelFileDescriptor openWriteAppMetadata() {
            throw new UnsupportedOperationException("openWriteAppMetadata");
        }

        /**
         * No app metadata is stored, so removal has nothing to do and returns without throwing.
         */
        @Override
        public void removeAppMetadata() {
        }

        @Override
        public void setPreVerifiedDomains(DomainSet preVerifiedDomains) {
            throw new UnsupportedOperationException("setPreVerifiedDomains");
        }

        @Override
        public DomainSet getPreVerifiedDomains() {
            return null;
        }
    }
}
