/*
 * Checks the sandbox's per-user notification switch and how HookResultFactory treats a guest's
 * notification. A package switched off for user 0 is suppressed there but kept for user 1. A
 * notification whose small icon is a resource of this app is kept, while one whose icon names
 * another package's resources comes back as a replacement with a bitmap icon, and the notification
 * passed in is left unchanged.
 */
package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.graphics.drawable.Icon;

import com.jalsatix.virtual.core.api.VNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Channel "c" is only a label here; the notification is built, never posted, so the channel
     * need not exist.
     */
    private Notification notification(Icon icon) {
        return new Notification.Builder(app, "c").setSmallIcon(icon).build();
    }

    @Test
    public void switchedOffGuestIsSuppressedAndForeignIconsBecomeBitmaps() {
        VNotificationManager notifications = VNotificationManager.get();
        // The switch is per user: only user 0 is turned off, which the next two asserts confirm.
        notifications.setNotificationsEnabledForPackage("com.muted", false, 0);
        assertFalse(notifications.areNotificationsEnabledForPackage("com.muted", 0));
        assertTrue(notifications.areNotificationsEnabledForPackage("com.muted", 1));

        Notification own = notification(Icon.createWithResource(app, android.R.drawable.ic_dialog_info));
        // The last argument selects the user: the same notification is suppressed for user 0 and
        // kept for user 1.
        assertEquals(HookResultFactory.ACTION_SUPPRESS, HookResultFactory.get().process(1, own, "com.muted", 0).action);
        assertEquals(HookResultFactory.ACTION_KEEP, HookResultFactory.get().process(1, own, "com.muted", 1).action);

        // The icon names the "android" package rather than this app, so its resource cannot be
        // loaded as the guest's own.
        Notification foreign = notification(Icon.createWithResource("android", android.R.drawable.ic_dialog_info));
        HookResultFactory.HookResult result = HookResultFactory.get().process(1, foreign, "com.muted", 1);
        assertEquals(HookResultFactory.ACTION_REPLACE, result.action);
        assertEquals(Icon.TYPE_BITMAP, result.getNotification().getSmallIcon().getType());
        // The input still holds its resource icon, so the bitmap belongs to a separate
        // notification returned in the result.
        assertEquals(Icon.TYPE_RESOURCE, foreign.getSmallIcon().getType());
    }
}
