/*
 * Carries per-user, per-package fake-location settings over binder. Stub.asInterface gives the
 * Stub subclass itself in the serving process and a Proxy elsewhere. Every Proxy call starts its
 * data with the interface token, the user id and the package name, and Stub.onTransact reads that
 * header once before switching on the code. Getters reply with a success header and one value.
 * Setters send one more value after the header and get only the success header back. Each read on
 * one side must use the same Parcel method, in the same order, as the matching write on the other
 * side.
 */
package android.hook;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalsatix.virtual.models.CellData;

import java.util.List;

/**
 * The sandbox's location service as VLocationManager reaches it; the location server implements
 * the Stub and registers it in the service manager under this interface's name. Every value is
 * kept per user and app: the fake-location mode (0 off), the location, the serving cell and the
 * Wi-Fi scan results shown while the mode is on.
 */
public interface ILocationService extends IInterface {
    int getMode(int userId, String packageName) throws RemoteException;

    void setMode(int userId, String packageName, int mode) throws RemoteException;

    Location getLocation(int userId, String packageName) throws RemoteException;

    void setLocation(int userId, String packageName, Location location) throws RemoteException;

    CellData getCell(int userId, String packageName) throws RemoteException;

    void setCell(int userId, String packageName, CellData cell) throws RemoteException;

    List<ScanResult> getScanResults(int userId, String packageName) throws RemoteException;

    void setScanResults(int userId, String packageName, List<ScanResult> results) throws RemoteException;

    abstract class Stub extends Binder implements ILocationService {
        private static final String DESCRIPTOR = "com.jalsatix.virtual.interfaces.ILocationService";
        /**
         * Codes run without gaps from 1 to 8. The range check in onTransact and its default branch
         * rely on that, so a new transaction needs its own case and a raised upper bound.
         */
        static final int TRANSACTION_getMode = 1;
        static final int TRANSACTION_setMode = 2;
        static final int TRANSACTION_getLocation = 3;
        static final int TRANSACTION_setLocation = 4;
        static final int TRANSACTION_getCell = 5;
        static final int TRANSACTION_setCell = 6;
        static final int TRANSACTION_getScanResults = 7;
        static final int TRANSACTION_setScanResults = 8;

        public Stub() {
            // Attaching this object under DESCRIPTOR lets queryLocalInterface in asInterface find
            // it. In the same process that skips the Proxy and the parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process the local object comes back; otherwise a proxy that marshals. */
        public static ILocationService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers have to check the result.
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ILocationService) {
                return (ILocationService) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before enforceInterface and the header reads, so it
            // works without the user id and package name that the other codes carry.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside 1 to 8 goes to Binder's own handling, so after this check the
            // switch's default can only see code 8.
            if (code < TRANSACTION_getMode || code > TRANSACTION_setScanResults) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token written by Proxy.obtain is checked here. Then userId and packageName are
            // read in that order for every code, which is why each case starts with them already
            // in hand.
            data.enforceInterface(DESCRIPTOR);
            int userId = data.readInt();
            String packageName = data.readString();
            switch (code) {
                case TRANSACTION_getMode:
                    // Getters write their own writeNoException and value and return at once, so
                    // they never reach the shared writeNoException at the end.
                    int mode = getMode(userId, packageName);
                    reply.writeNoException();
                    reply.writeInt(mode);
                    return true;
                case TRANSACTION_setMode:
                    setMode(userId, packageName, data.readInt());
                    break;
                case TRANSACTION_getLocation:
                    Location location = getLocation(userId, packageName);
                    reply.writeNoException();
                    // writeTypedObject puts a presence flag before the object, so a null location
                    // crosses as null and readTypedObject on the proxy side gives null back.
                    reply.writeTypedObject(location, 0);
                    return true;
                case TRANSACTION_setLocation:
                    setLocation(userId, packageName, data.readTypedObject(Location.CREATOR));
                    break;
                case TRANSACTION_getCell:
                    CellData cell = getCell(userId, packageName);
                    reply.writeNoException();
                    reply.writeTypedObject(cell, 0);
                    return true;
                case TRANSACTION_setCell:
                    setCell(userId, packageName, data.readTypedObject(CellData.CREATOR));
                    break;
                case TRANSACTION_getScanResults:
                    List<ScanResult> results = getScanResults(userId, packageName);
                    reply.writeNoException();
                    // writeTypedList writes -1 for a null list, which createTypedArrayList in the
                    // proxy turns back into null rather than an empty list.
                    reply.writeTypedList(results);
                    return true;
                default:
                    // Only code 8, setScanResults, arrives here. The list is read with
                    // createTypedArrayList to match the proxy's writeTypedList.
                    setScanResults(userId, packageName, data.createTypedArrayList(ScanResult.CREATOR));
                    break;
            }
            // Setters break out of the switch so that one empty success reply serves all four of
            // them.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ILocationService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Builds the header that onTransact reads before dispatching: token, then user id,
             * then package name. Setters append their one value after it.
             */
            private Parcel obtain(int userId, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(userId);
                data.writeString(packageName);
                return data;
            }

            @Override
            public int getMode(int userId, String packageName) throws RemoteException {
                // The value is read from the reply returned by AidlUtils.transact before that
                // parcel is recycled, since a recycled parcel goes back to the pool and may be
                // reused.
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getMode, obtain(userId, packageName));
                int mode = reply.readInt();
                reply.recycle();
                return mode;
            }

            @Override
            public void setMode(int userId, String packageName, int mode) throws RemoteException {
                Parcel data = obtain(userId, packageName);
                // The mode goes right after the header, where the Stub's setMode case reads it
                // with readInt.
                data.writeInt(mode);
                AidlUtils.transact(remote, TRANSACTION_setMode, data).recycle();
            }

            @Override
            public Location getLocation(int userId, String packageName) throws RemoteException {
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getLocation, obtain(userId, packageName));
                Location location = reply.readTypedObject(Location.CREATOR);
                reply.recycle();
                return location;
            }

            @Override
            public void setLocation(int userId, String packageName, Location location) throws RemoteException {
                Parcel data = obtain(userId, packageName);
                // A null location is allowed here. The presence flag written by writeTypedObject
                // makes the Stub's readTypedObject hand null to setLocation.
                data.writeTypedObject(location, 0);
                AidlUtils.transact(remote, TRANSACTION_setLocation, data).recycle();
            }

            @Override
            public CellData getCell(int userId, String packageName) throws RemoteException {
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getCell, obtain(userId, packageName));
                // CellData.CREATOR has to match the type the Stub wrote with writeTypedObject, or
                // the reply is read as the wrong object.
                CellData cell = reply.readTypedObject(CellData.CREATOR);
                reply.recycle();
                return cell;
            }

            @Override
            public void setCell(int userId, String packageName, CellData cell) throws RemoteException {
                Parcel data = obtain(userId, packageName);
                data.writeTypedObject(cell, 0);
                AidlUtils.transact(remote, TRANSACTION_setCell, data).recycle();
            }

            @Override
            public List<ScanResult> getScanResults(int userId, String packageName) throws RemoteException {
                Parcel reply = AidlUtils.transact(remote, TRANSACTION_getScanResults, obtain(userId, packageName));
                // createTypedArrayList builds a new ArrayList from the reply parcel, so the caller
                // may change it without reaching the service's own list.
                List<ScanResult> results = reply.createTypedArrayList(ScanResult.CREATOR);
                reply.recycle();
                return results;
            }

            @Override
            public void setScanResults(int userId, String packageName, List<ScanResult> results) throws RemoteException {
                Parcel data = obtain(userId, packageName);
                data.writeTypedList(results);
                AidlUtils.transact(remote, TRANSACTION_setScanResults, data).recycle();
            }
        }
    }
}
