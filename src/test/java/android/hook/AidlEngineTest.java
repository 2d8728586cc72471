/*
 * Checks that the AIDL engine reads arguments and writes results in the same parcel layout as the
 * platform's generated proxy. serviceAnswering builds a Binder whose onTransact looks up the
 * AidlMethod for each transaction code, reads the arguments into received, and writes back a fixed
 * result; the generated Stub.asInterface proxy on the client side sends the call and reads the
 * reply. Other tests cover reading a binder array and registry lookups for types that are not
 * AIDL.
 */
package android.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.accounts.Account;
import android.content.IContentService;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AidlEngineTest {

    /**
     * Holds the arguments of the latest transaction; each call replaces them.
     */
    private Object[] received;

    /** A binder that unpacks each call through the engine and answers with the given result. */
    private IContentService serviceAnswering(Object result) {
        AidlClass aidl = AidlRegistry.findByClass(IContentService.class);
        // init runs before any getMethod lookup by transaction code.
        aidl.init();
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                AidlMethod method = aidl.getMethod(code);
                try {
                    received = method.newArgs();
                    method.readArgs(IContentService.Stub.DESCRIPTOR, data, flags, received);
                } catch (Throwable e) {
                    // A failed read fails the test inside the transaction, not on a later
                    // assertion.
                    throw new AssertionError(e);
                }
                method.writeResult(IContentService.Stub.DESCRIPTOR, reply, flags, result, null, received);
                return true;
            }
        };
        return IContentService.Stub.asInterface(binder);
    }

    @Test
    public void argumentsAndResultCrossTheGeneratedProxy() throws Exception {
        Account account = new Account("user", "com.example");
        // The result 7 comes back as the int return value, and the arguments arrive in declared
        // order at indexes 0 and 1.
        assertEquals(7, serviceAnswering(7).getIsSyncable(account, "auth"));
        assertEquals(account, received[0]);
        assertEquals("auth", received[1]);

        Uri[] uris = {Uri.parse("content://a/1"), Uri.parse("content://b/2")};
        // A void method gets a null result; the array, the null, the boolean and the ints keep
        // their positions, for example 3 at index 5.
        serviceAnswering(null).notifyChange(uris, null, true, 1, 2, 3, null);
        assertArrayEquals(uris, (Uri[]) received[0]);
        assertNull(received[1]);
        assertEquals(true, received[2]);
        assertEquals(3, received[5]);
        assertNull(received[6]);
    }

    @Test
    public void binderArrayReadsAsItsDeclaredType() {
        Binder binder = new Binder();
        Parcel parcel = Parcel.obtain();
        parcel.writeBinderArray(new IBinder[]{binder});
        parcel.setDataPosition(0);
        // Read with Binder[] as the declared type, the element is the same Binder object that was
        // written, not a proxy.
        Object read = ConverterRegistry.getConverter(Binder[].class).read(parcel, 0, Binder[].class, Binder[].class, false);
        assertSame(binder, ((Binder[]) read)[0]);
    }

    @Test
    public void typesWithoutStubHaveNoAidlClass() {
        // A class with no Stub, or a name that does not resolve, gives null rather than an
        // AidlClass.
        assertNull(AidlRegistry.findByClass(String.class));
        assertNull(AidlRegistry.findByName("no.such.IService", getClass().getClassLoader()));
    }
}
