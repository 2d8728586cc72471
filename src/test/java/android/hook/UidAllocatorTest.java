/*
 * Checks app-id allocation in two phases. A fresh allocator returns the same id for a repeated
 * package name, and one shared id to packages with the same shared-user id. An allocator loading
 * stored settings cuts a stored value down to its app id and replaces an id that is already taken.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UidAllocatorTest {
    /**
     * Builds a bare package record holding only a name and a shared-user id; the tests pass null
     * for a package with no shared user.
     */
    private static PackageRecord record(String packageName, String sharedUserId) {
        PackageRecord record = new PackageRecord();
        record.packageName = packageName;
        record.sharedUserId = sharedUserId;
        return record;
    }

    @Test
    public void sharedUsersShareOneIdAndTakenIdsAreReplacedOnLoad() {
        UidAllocator allocator = new UidAllocator();
        int first = allocator.allocateAppId(record("a", null));
        assertEquals(first, allocator.allocateAppId(record("a", null)));
        int shared = allocator.allocateAppId(record("b", "s"));
        assertEquals(shared, allocator.allocateAppId(record("c", "s")));
        assertEquals(shared, allocator.getAppIdByName("c"));
        assertNotEquals(first, shared);

        UidAllocator loading = new UidAllocator();
        PackageSettings stored = new PackageSettings();
        // A stored 100005 loads as 5 with the changed flag set, so loading shortens a stored full
        // value and marks the settings as changed.
        stored.appId = 100005;
        loading.initAppId(record("x", null), stored);
        assertEquals(5, stored.appId);
        assertTrue(stored.changed);
        PackageSettings clash = new PackageSettings();
        // Id 5 now belongs to x, so y's stored 5 is swapped for another id, and the allocator maps
        // that new id back to the name y.
        clash.appId = 5;
        loading.initAppId(record("y", null), clash);
        assertNotEquals(5, clash.appId);
        assertEquals("y", loading.getNameForAppId(clash.appId));
    }
}
