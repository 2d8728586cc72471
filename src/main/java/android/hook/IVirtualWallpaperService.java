/*
 * Carries sixteen wallpaper calls across a binder, each under a transaction code from 1 to 16,
 * with a Stub for the service side and a Proxy that asInterface returns for remote binders. Each
 * Proxy method starts a parcel with the interface token and writes its arguments in declaration
 * order, leaving out the out Bundle. It then passes the parcel to AidlUtils.transact and reads the
 * result from the returned reply. The Stub's onTransact checks the token, reads the arguments in
 * the same order, calls the subclass and writes the result. For the two calls that return a file
 * descriptor, the reply also carries a Bundle filled by the service, which the Proxy copies into
 * the caller's Bundle.
 */
package android.hook;

import android.app.IWallpaperManagerCallback;
import android.app.WallpaperInfo;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.jalsatix.virtual.models.WallpaperColorsInfo;

/**
 * The sandbox's wallpaper service as VWallpaperManager reaches it; VirtualWallpaperService
 * implements the Stub and registers it in the service manager under this interface's name. The
 * Bundle of getWallpaper and setWallpaper is an out parameter, filled by the service.
 */
public interface IVirtualWallpaperService extends IInterface {
    void clearWallpaper(String callingPackage, int which, int userId) throws RemoteException;

    int getHeightHint(int userId) throws RemoteException;

    int getWidthHint(int userId) throws RemoteException;

    String getWallpaperName(int userId) throws RemoteException;

    ParcelFileDescriptor getWallpaper(String callingPackage, IWallpaperManagerCallback cb, int which, Bundle outParams, int userId) throws RemoteException;

    WallpaperColorsInfo getWallpaperColors(int which, int userId) throws RemoteException;

    int getWallpaperIdForUser(int which, int userId) throws RemoteException;

    WallpaperInfo getWallpaperInfo(int userId) throws RemoteException;

    boolean hasNamedWallpaper(String name) throws RemoteException;

    boolean isSetWallpaperAllowed(String callingPackage) throws RemoteException;

    boolean isWallpaperSupported(String callingPackage) throws RemoteException;

    void addOnColorsChangedListener(IWallpaperManagerCallback cb, int userId) throws RemoteException;

    void removeOnColorsChangedListener(IWallpaperManagerCallback cb, int userId) throws RemoteException;

    void setDimensionHints(int width, int height, int userId, String callingPackage) throws RemoteException;

    void setDisplayPadding(int userId, Rect padding, String callingPackage) throws RemoteException;

    ParcelFileDescriptor setWallpaper(String name, String callingPackage, Rect cropHint, boolean allowBackup, Bundle outParams, int which, IWallpaperManagerCallback completion, int userId) throws RemoteException;

    abstract class Stub extends Binder implements IVirtualWallpaperService {
        /**
         * Written first by every proxy parcel and checked by enforceInterface; asInterface also
         * uses it to detect an object in the same process.
         */
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.IVirtualWallpaperService";
        /**
         * The codes run consecutively from 1 to 16, and onTransact's range check depends on
         * clearWallpaper being lowest and setWallpaper highest, so a new code must keep that or
         * widen the check.
         */
        static final int TRANSACTION_clearWallpaper = 1;
        static final int TRANSACTION_getHeightHint = 2;
        static final int TRANSACTION_getWidthHint = 3;
        static final int TRANSACTION_getWallpaperName = 4;
        static final int TRANSACTION_getWallpaper = 5;
        static final int TRANSACTION_getWallpaperColors = 6;
        static final int TRANSACTION_getWallpaperIdForUser = 7;
        static final int TRANSACTION_getWallpaperInfo = 8;
        static final int TRANSACTION_hasNamedWallpaper = 9;
        static final int TRANSACTION_isSetWallpaperAllowed = 10;
        static final int TRANSACTION_isWallpaperSupported = 11;
        static final int TRANSACTION_addOnColorsChangedListener = 12;
        static final int TRANSACTION_removeOnColorsChangedListener = 13;
        static final int TRANSACTION_setDimensionHints = 14;
        static final int TRANSACTION_setDisplayPadding = 15;
        static final int TRANSACTION_setWallpaper = 16;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static IVirtualWallpaperService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy whose remote would be null.
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IVirtualWallpaperService) {
                return (IVirtualWallpaperService) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered directly with the descriptor; this query is outside the codes 1 to 16 and
            // is not checked for a token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder's own handling before the token is enforced, so only the
            // sixteen known codes reach the switch; that is why its default branch can stand for
            // setWallpaper alone.
            if (code < TRANSACTION_clearWallpaper || code > TRANSACTION_setWallpaper) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for every known code, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            Bundle outParams;
            ParcelFileDescriptor fd;
            switch (code) {
                case TRANSACTION_clearWallpaper:
                    // Java evaluates arguments left to right, so these reads take callingPackage,
                    // which and userId in the order the proxy wrote them.
                    clearWallpaper(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getHeightHint:
                    int height = getHeightHint(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(height);
                    return true;
                case TRANSACTION_getWidthHint:
                    int width = getWidthHint(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(width);
                    return true;
                case TRANSACTION_getWallpaperName:
                    String name = getWallpaperName(data.readInt());
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                case TRANSACTION_getWallpaper:
                    // A fresh Bundle takes the place of the caller's out parameter; the service
                    // fills it, and it is sent back after the descriptor.
                    outParams = new Bundle();
                    // The reads follow the proxy's write order: package, callback binder, which,
                    // then userId. outParams sits between the last two only as an argument and is
                    // never read from the parcel.
                    fd = getWallpaper(data.readString(), IWallpaperManagerCallback.Stub.asInterface(data.readStrongBinder()),
                            data.readInt(), outParams, data.readInt());
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE lets the descriptor close its local copy once
                    // written, and writeTypedObject adds a presence flag, so a null result reaches
                    // the proxy as null.
                    reply.writeTypedObject(fd, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    // Must follow the descriptor, because readDescriptor reads the descriptor
                    // first and then the Bundle.
                    reply.writeTypedObject(outParams, 0);
                    return true;
                case TRANSACTION_getWallpaperColors:
                    WallpaperColorsInfo colors = getWallpaperColors(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedObject(colors, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_getWallpaperIdForUser:
                    int id = getWallpaperIdForUser(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                case TRANSACTION_getWallpaperInfo:
                    WallpaperInfo info = getWallpaperInfo(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedObject(info, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                // These three calls share one wire shape, a single string in and a boolean out, so
                // one branch reads the string and picks the method by code.
                case TRANSACTION_hasNamedWallpaper:
                case TRANSACTION_isSetWallpaperAllowed:
                case TRANSACTION_isWallpaperSupported:
                    String arg = data.readString();
                    boolean result = code == TRANSACTION_hasNamedWallpaper ? hasNamedWallpaper(arg)
                            : code == TRANSACTION_isSetWallpaperAllowed ? isSetWallpaperAllowed(arg)
                            : isWallpaperSupported(arg);
                    reply.writeNoException();
                    reply.writeBoolean(result);
                    return true;
                case TRANSACTION_addOnColorsChangedListener:
                case TRANSACTION_removeOnColorsChangedListener:
                    // The callback binder comes before userId on the wire for both calls, so it is
                    // read once, ahead of the branch.
                    IWallpaperManagerCallback cb = IWallpaperManagerCallback.Stub.asInterface(data.readStrongBinder());
                    if (code == TRANSACTION_addOnColorsChangedListener) {
                        addOnColorsChangedListener(cb, data.readInt());
                    } else {
                        removeOnColorsChangedListener(cb, data.readInt());
                    }
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setDimensionHints:
                    setDimensionHints(data.readInt(), data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setDisplayPadding:
                    setDisplayPadding(data.readInt(), data.readTypedObject(Rect.CREATOR), data.readString());
                    reply.writeNoException();
                    return true;
                // After the range check only code 16 can reach here, so this branch is
                // setWallpaper.
                default:
                    outParams = new Bundle();
                    // Reads in the proxy's write order: name, callingPackage, cropHint,
                    // allowBackup, which, completion binder, userId. outParams is inserted as an
                    // argument without being read.
                    fd = setWallpaper(data.readString(), data.readString(), data.readTypedObject(Rect.CREATOR),
                            data.readBoolean(), outParams, data.readInt(),
                            IWallpaperManagerCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedObject(fd, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    reply.writeTypedObject(outParams, 0);
                    return true;
            }
        }

        private static class Proxy implements IVirtualWallpaperService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every proxy call builds its parcel here, so the token that enforceInterface checks
             * is always the first field.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Shared by the three boolean queries; the reply is recycled once the value has been
             * read.
             */
            private boolean transactForBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = AidlUtils.transact(remote, code, data);
                boolean value = reply.readBoolean();
                reply.recycle();
                return value;
            }

            /**
             * Reads the descriptor and then the service's Bundle, matching the Stub's write order.
             * The Bundle's entries are copied into the caller's, with putAll overwriting any keys
             * already there. Nothing is copied when either Bundle is null.
             */
            private ParcelFileDescriptor readDescriptor(Parcel reply, Bundle outParams) {
                ParcelFileDescriptor fd = reply.readTypedObject(ParcelFileDescriptor.CREATOR);
                Bundle filled = reply.readTypedObject(Bundle.CREATOR);
                if (outParams != null && filled != null) {
                    outParams.putAll(filled);
                }
                reply.recycle();
                return fd;
            }

            @Override
            public void clearWallpaper(String callingPackage, int which, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(callingPackage);
                data.writeInt(which);
                data.writeInt(userId);
                // There is no result to read, so the reply is recycled as soon as it returns; the
                // other void calls do the same.
                AidlUtils.transact(remote, TRANSACTION_clearWallpaper, data).recycle();
            }

            @Override
            public int getHeightHint(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getHeightHint, data);
                int height = reply.readInt();
                reply.recycle();
                return height;
            }

            @Override
            public int getWidthHint(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getWidthHint, data);
                int width = reply.readInt();
                reply.recycle();
                return width;
            }

            @Override
            public String getWallpaperName(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getWallpaperName, data);
                String name = reply.readString();
                reply.recycle();
                return name;
            }

            @Override
            public ParcelFileDescriptor getWallpaper(String callingPackage, IWallpaperManagerCallback cb, int which, Bundle outParams, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(callingPackage);
                // writeStrongInterface sends the callback's binder, or null for a null callback,
                // and the Stub rebuilds it with IWallpaperManagerCallback.Stub.asInterface.
                data.writeStrongInterface(cb);
                data.writeInt(which);
                data.writeInt(userId);
                // readDescriptor consumes and recycles the reply, and fills outParams on the way.
                return readDescriptor(AidlUtils.transact(remote, TRANSACTION_getWallpaper, data), outParams);
            }

            @Override
            public WallpaperColorsInfo getWallpaperColors(int which, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(which);
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getWallpaperColors, data);
                // The presence flag written by the Stub makes a null colors result come back as
                // null.
                WallpaperColorsInfo colors = reply.readTypedObject(WallpaperColorsInfo.CREATOR);
                reply.recycle();
                return colors;
            }

            @Override
            public int getWallpaperIdForUser(int which, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(which);
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getWallpaperIdForUser, data);
                int id = reply.readInt();
                reply.recycle();
                return id;
            }

            @Override
            public WallpaperInfo getWallpaperInfo(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getWallpaperInfo, data);
                WallpaperInfo info = reply.readTypedObject(WallpaperInfo.CREATOR);
                reply.recycle();
                return info;
            }

            @Override
            public boolean hasNamedWallpaper(String name) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                // The token and name are already written, so the helper only needs the code to
                // send and read the boolean.
                return transactForBoolean(TRANSACTION_hasNamedWallpaper, data);
            }

            @Override
            public boolean isSetWallpaperAllowed(String callingPackage) throws RemoteException {
                Parcel data = obtain();
                data.writeString(callingPackage);
                return transactForBoolean(TRANSACTION_isSetWallpaperAllowed, data);
            }

            @Override
            public boolean isWallpaperSupported(String callingPackage) throws RemoteException {
                Parcel data = obtain();
                data.writeString(callingPackage);
                return transactForBoolean(TRANSACTION_isWallpaperSupported, data);
            }

            @Override
            public void addOnColorsChangedListener(IWallpaperManagerCallback cb, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongInterface(cb);
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_addOnColorsChangedListener, data).recycle();
            }

            @Override
            public void removeOnColorsChangedListener(IWallpaperManagerCallback cb, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongInterface(cb);
                data.writeInt(userId);
                AidlUtils.transact(remote, TRANSACTION_removeOnColorsChangedListener, data).recycle();
            }

            @Override
            public void setDimensionHints(int width, int height, int userId, String callingPackage) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(width);
                data.writeInt(height);
                data.writeInt(userId);
                data.writeString(callingPackage);
                AidlUtils.transact(remote, TRANSACTION_setDimensionHints, data).recycle();
            }

            @Override
            public void setDisplayPadding(int userId, Rect padding, String callingPackage) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                // writeTypedObject marks a null padding, so readTypedObject in the Stub returns
                // null and the later callingPackage stays aligned.
                data.writeTypedObject(padding, 0);
                data.writeString(callingPackage);
                AidlUtils.transact(remote, TRANSACTION_setDisplayPadding, data).recycle();
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name, String callingPackage, Rect cropHint, boolean allowBackup, Bundle outParams, int which, IWallpaperManagerCallback completion, int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeString(callingPackage);
                // A null cropHint is carried by the presence flag, keeping the fields after it
                // aligned.
                data.writeTypedObject(cropHint, 0);
                data.writeBoolean(allowBackup);
                // which goes after allowBackup and before completion because the Stub reads it in
                // that position; outParams is never sent and is only filled from the reply.
                data.writeInt(which);
                data.writeStrongInterface(completion);
                data.writeInt(userId);
                return readDescriptor(AidlUtils.transact(remote, TRANSACTION_setWallpaper, data), outParams);
            }
        }
    }
}
