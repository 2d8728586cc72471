/*
 * Checks that the fake-location settings VLocationManager keeps per user and package change what
 * the guest gets from location, wifi and telephony services; mode 1 turns the fake on and mode 0
 * turns it off. Device puts RealLocationService into ServiceManager before the guest's process
 * starts, so the guest's hooked location service sits over it. REAL is static, so the tests can
 * see what got through to the device. The wifi and telephony tests build their hooks directly and
 * call the hooks' proxy interfaces.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.ILocationListener;
import android.location.ILocationManager;
import android.location.LastLocationRequest;
import android.location.Location;
import android.location.LocationRequest;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.ServiceManager;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephonyRegistry;
import com.jalsatix.virtual.core.api.VLocationManager;
import com.jalsatix.virtual.models.CellData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A guest app "com.guest" of sandbox user 0, with fake location set on or off for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FakeLocationTest.Device.class)
public class FakeLocationTest {
    private static final String GUEST = "com.guest";
    /**
     * Static because Device registers it from the application while the tests read its place and
     * listeners.
     */
    private static final RealLocationService REAL = new RealLocationService();
    private final VLocationManager locations = VLocationManager.get();

    /** The device's location service, there before the guest's process starts. */
    public static class Device extends GuestApps.GuestProcess {
        @Override
        protected void attachBaseContext(Context base) {
            ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, REAL);
            super.attachBaseContext(base);
        }
    }

    /** The device's location service: it knows one place and records the listeners it gets. */
    public static class RealLocationService extends ILocationManager.Default {
        /**
         * The one real place, at (1, 2); off mode must return this same object.
         */
        final Location place = at(1, 2);
        /**
         * A listener lands here only when the hook passes registration through to the device.
         */
        final List<Object> listeners = new ArrayList<>();

        @Override
        public Location getLastLocation(String provider, LastLocationRequest request, String packageName, String tag) {
            return place;
        }

        @Override
        public void registerLocationListener(String provider, LocationRequest request, ILocationListener listener,
                String packageName, String tag, String listenerId) {
            listeners.add(listener);
        }
    }

    /**
     * Builds a "gps" Location from latitude and longitude only.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Before
    public void startGuestProcess() throws Exception {
        GuestApps.install(GUEST);
        GuestApps.startGuest(GUEST);
    }

    @Test
    public void locationListenerGetsTheFakeLocationOnlyWhileTheModeIsOn() throws Exception {
        ILocationManager service = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
        List<Location> delivered = new ArrayList<>();
        ILocationListener listener = new ILocationListener.Stub() {
            @Override
            public void onLocationChanged(List<Location> locations, IRemoteCallback onComplete) {
                delivered.addAll(locations);
            }

            @Override
            public void onProviderEnabledChanged(String provider, boolean enabled) {
            }

            @Override
            public void onFlushComplete(int requestCode) {
            }
        };
        LocationRequest request = new LocationRequest.Builder(1000).build();
        LastLocationRequest lastRequest = new LastLocationRequest.Builder().build();

        // The location is set before the mode turns on, so the first call in mode 1 already has
        // it.
        locations.setLocation(0, GUEST, at(31.2, 121.5));
        locations.setMode(0, GUEST, 1);
        // In mode 1 the last location has the fake latitude 31.2, not the device's 1.
        assertEquals(31.2, service.getLastLocation("gps", lastRequest, GUEST, null).getLatitude(), 0);
        // The listener gets the fake location (longitude 121.5) at registration, and the device
        // never receives the listener.
        service.registerLocationListener("gps", request, listener, GUEST, null, "l1");
        assertEquals(121.5, delivered.get(0).getLongitude(), 0);
        assertTrue(REAL.listeners.isEmpty());

        // With mode 0, the device's own place object comes back, and the second listener goes
        // through to the device with no new delivery.
        locations.setMode(0, GUEST, 0);
        assertSame(REAL.place, service.getLastLocation("gps", lastRequest, GUEST, null));
        service.registerLocationListener("gps", request, listener, GUEST, null, "l2");
        assertEquals(1, delivered.size());
        assertEquals(1, REAL.listeners.size());
    }

    @Test
    public void wifiScansGiveTheSetResultsWhileTheModeIsOn() throws Exception {
        locations.setMode(0, GUEST, 0);
        // Off mode gives null, which leaves the real scan results unchanged.
        assertNull(WifiHook.getFakeScanResults());

        locations.setMode(0, GUEST, 1);
        // With the mode on, null set results give an empty list, not null, so no real network
        // shows.
        locations.setScanResults(0, GUEST, null);
        assertTrue("no set results hide the real networks", WifiHook.getFakeScanResults().isEmpty());
        ScanResult cafe = new ScanResult();
        cafe.SSID = "cafe";
        cafe.BSSID = "02:00:00:00:00:01";
        locations.setScanResults(0, GUEST, Collections.singletonList(cafe));
        WifiHook hook = new WifiHook();
        hook.initMethods();
        // The hook's getScanResults answers with the set list, so its first entry is the "cafe"
        // network.
        List<?> results = ((IWifiManager) hook.getProxyInterface()).getScanResults(GUEST, null).getList();
        assertEquals("cafe", ((ScanResult) results.get(0)).SSID);
    }

    @Test
    public void phoneStateListenerGetsTheSetCell() throws Exception {
        CellData lte = new CellData();
        // Type 3 yields a CellInfoLte below and type 5 a CellIdentityNr; each takes the tac and
        // signal fields set on the CellData.
        lte.cellType = 3;
        lte.lac = 4321;
        lte.cid = 98765;
        lte.tac = 4321;
        lte.pci = 7;
        lte.mcc = 460;
        lte.mnc = 1;
        lte.rssi = -71;
        lte.rssnr = 12;
        locations.setCell(0, GUEST, lte);
        locations.setMode(0, GUEST, 1);
        List<CellInfo> cells = new ArrayList<>();
        List<CellLocation> cellLocations = new ArrayList<>();
        PhoneStateListener guest = new PhoneStateListener(Runnable::run) {
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                cells.addAll(cellInfo);
            }

            @Override
            public void onCellLocationChanged(CellLocation location) {
                cellLocations.add(location);
            }
        };
        TelephonyRegistryHook hook = new TelephonyRegistryHook();
        hook.initMethods();
        ((ITelephonyRegistry) hook.getProxyInterface()).listenWithEventList(false, false, 0, GUEST, null,
                guest.callback, new int[]{PhoneStateListener.LISTEN_CELL_INFO}, true);
        shadowOf(Looper.getMainLooper()).idle();
        CellInfoLte info = (CellInfoLte) cells.get(0);
        assertEquals(4321, info.getCellIdentity().getTac());
        assertEquals(-71, info.getCellSignalStrength().getRssi());
        assertEquals(12, info.getCellSignalStrength().getRssnr());
        // Along with the cell info, the cell location arrives as a GsmCellLocation that carries
        // the set cid 98765.
        assertEquals(98765, ((GsmCellLocation) cellLocations.get(0)).getCid());

        // the device's own cell report reaches the guest as the set cell
        guest.callback.onCellInfoChanged(Collections.emptyList());
        // The empty device report still delivers one cell, the set one, which makes two in all.
        assertEquals(2, cells.size());

        CellData nr = new CellData();
        nr.cellType = 5;
        nr.tac = 777;
        nr.psc = 3;
        locations.setCell(0, GUEST, nr);
        // The replaced cell is used on the next device report, so the third entry has tac 777.
        guest.callback.onCellInfoChanged(Collections.emptyList());
        assertEquals(777, ((CellIdentityNr) cells.get(2).getCellIdentity()).getTac());
    }
}
