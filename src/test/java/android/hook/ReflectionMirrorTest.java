/*
 * Checks the reflection helpers that reach hidden framework members. It covers a hidden Handler
 * field, WorkSource rewriting through a hidden setter, a static system-property reader and
 * wrapping a list in a ParceledListSlice and back. It also checks that members this platform lacks
 * resolve to null instead of throwing.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.WorkSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReflectionMirrorTest {

    @Test
    public void hiddenFieldAndMethodRewriteWorkSource() {
        Handler.Callback callback = msg -> true;
        // The hidden field holds the very callback given to the constructor.
        assertSame(callback, HandlerRefs.mCallback.get(new Handler(Looper.getMainLooper(), callback)));

        WorkSource empty = new WorkSource();
        WorkSourceHelper.attributeWorkSource(empty, 10001, "guest");
        // Attributing an empty WorkSource adds nothing; only existing entries are rewritten.
        assertEquals(0, empty.size());

        WorkSource ws = new WorkSource();
        // Seeds one entry, uid 10002 with package "app", through the hidden setter.
        WorkSourceReflect.set.call(ws, 10002, "app");
        WorkSourceHelper.attributeWorkSource(ws, 10001, "host");
        // Attribution replaces the entry rather than adding one: a single entry, now uid 10001 and
        // "host".
        assertEquals(1, ws.size());
        assertEquals(10001, ws.getUid(0));
        assertEquals("host", ws.getPackageName(0));
    }

    @Test
    public void staticMethodReadsSystemProperties() {
        // Reads the SDK level the run uses, 35; a missing property falls back to the default
        // given, 7.
        assertEquals("35", PropertyReader.getProperty("ro.build.version.sdk"));
        assertEquals(7, PropertyReader.getIntProperty("no.such.property", 7));
    }

    @Test
    public void constructorWrapsListInParceledListSlice() {
        List<String> list = Arrays.asList("a", "b");
        // The first argument is null; the slice is built from the list alone.
        Object slice = ParcelListHelper.newListInstance(null, list);
        assertTrue(ParcelListHelper.isListObject(slice));
        assertEquals(list, ParcelListHelper.getListFrom(slice));
    }

    @Test
    public void missingMembersStayNull() {
        assertNotNull(ActivityThreadFields.MessageCodes.EXECUTE_TRANSACTION);
        // This SDK level has EXECUTE_TRANSACTION but no LAUNCH_ACTIVITY, and the ApplicationThread
        // stub members are absent, so those stay null.
        assertNull(ActivityThreadFields.MessageCodes.LAUNCH_ACTIVITY);
        assertNull(ApplicationThreadStub.TYPE);
        assertNull(ApplicationThreadStub.asInterface);
    }
}
