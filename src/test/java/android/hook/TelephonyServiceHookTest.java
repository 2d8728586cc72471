/*
 * Checks that a guest's cell queries are answered by the sandbox while its location mode is on.
 * Once the mode is off, they go to the system "phone" service with the host's package as caller.
 * PhoneGuestProcess registers RealPhoneService before the guest process starts. ShadowCellQueries
 * makes TelephonyManager run its real framework code, so queries travel through the "phone" binder
 * and therefore through the guest's hook. The test sets a GSM cell for the guest on user 0, turns
 * the mode on, then off, and checks both the answers and which calls reached the real service.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;
import com.jalsatix.virtual.core.api.VLocationManager;
import com.jalsatix.virtual.models.CellData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A guest's cell queries to the "phone" service, through the hook that its process's registry put in place. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TelephonyServiceHookTest.PhoneGuestProcess.class, shadows = TelephonyServiceHookTest.ShadowCellQueries.class)
public class TelephonyServiceHookTest {
    private static final String GUEST = "com.guest";

    /** The system's "phone" service: it knows the device's own cell and records the calling packages. */
    public static class RealPhoneService extends ITelephony.Default {
        /**
         * Static, so the test can check with assertSame that this exact object is passed through.
         */
        static final CellInfo CELL = new CellInfoGsm();
        /**
         * Static, so the test can read it; it is filled only by calls that reach this service.
         */
        static final List<String> callers = new ArrayList<>();
        /**
         * A fixed binder, so asBinder answers with the same object every time.
         */
        private final Binder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public List<CellInfo> getAllCellInfo(String callingPackage, String callingFeatureId) {
            callers.add(callingPackage);
            return Collections.singletonList(CELL);
        }

        @Override
        public CellIdentity getCellLocation(String callingPackage, String callingFeatureId) {
            callers.add(callingPackage);
            // A GSM identity with lac 1 and cid 2; cid 2 is what the test expects once the fake
            // cell is off.
            return new CellIdentityGsm(1, 2, 3, 4, "001", "01", null, null, Collections.emptyList());
        }
    }

    /** A guest's stub process, started while the system's "phone" service is in place. */
    public static class PhoneGuestProcess extends GuestApps.GuestProcess {
        @Override
        protected void attachBaseContext(Context base) {
            // Registered before calling super, so the service exists when the inherited process
            // setup runs.
            ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, new RealPhoneService());
            super.attachBaseContext(base);
        }
    }

    /**
     * Test host fix: Robolectric's TelephonyManager answers the cell queries from its own fields;
     * Android's asks the "phone" service, as this one does.
     */
    @Implements(TelephonyManager.class)
    public static class ShadowCellQueries extends ShadowTelephonyManager {
        @Implementation
        protected List<CellInfo> getAllCellInfo() {
            // The @Direct call runs TelephonyManager's own method and skips this shadow, so the
            // query reaches the "phone" service.
            return reflector(CellQueries.class, realTelephonyManager).getAllCellInfo();
        }

        @Implementation
        protected CellLocation getCellLocation() {
            return reflector(CellQueries.class, realTelephonyManager).getCellLocation();
        }

        @ForType(TelephonyManager.class)
        interface CellQueries {
            @Direct
            List<CellInfo> getAllCellInfo();

            @Direct
            CellLocation getCellLocation();
        }
    }

    @Test
    public void guestGetsTheFakeCellOnlyWhileTheModeIsOn() throws Exception {
        GuestApps.install(GUEST);
        GuestApps.startGuest(GUEST);
        // Queries go through the TelephonyManager of the application that HostEnvironment holds.
        TelephonyManager phone = HostEnvironment.get().getApplication().getSystemService(TelephonyManager.class);
        CellData gsm = new CellData();
        gsm.lac = 4321;
        gsm.cid = 98765;
        // The fake cell for the guest on user 0 has lac 4321 and cid 98765.
        VLocationManager.get().setCell(0, GUEST, gsm);
        // Mode 1 turns the fake cell on; mode 0 later turns it off.
        VLocationManager.get().setMode(0, GUEST, 1);
        assertEquals(98765, ((CellIdentityGsm) phone.getAllCellInfo().get(0).getCellIdentity()).getCid());
        assertEquals(4321, ((GsmCellLocation) phone.getCellLocation()).getLac());
        // While the mode is on, both answers come from the sandbox, and neither call reaches the
        // real service.
        assertTrue(RealPhoneService.callers.isEmpty());

        VLocationManager.get().setMode(0, GUEST, 0);
        // With the mode off, the real service's CELL object is passed through unchanged.
        assertSame(RealPhoneService.CELL, phone.getAllCellInfo().get(0));
        // getCellLocation turns the service's identity into a GsmCellLocation, so its cid is the 2
        // set above.
        assertEquals(2, ((GsmCellLocation) phone.getCellLocation()).getCid());
        String host = RuntimeEnvironment.getApplication().getPackageName();
        // Exactly the two calls made with the mode off reached the service, and both name the host
        // package rather than GUEST.
        assertEquals(Arrays.asList(host, host), RealPhoneService.callers);
    }
}
