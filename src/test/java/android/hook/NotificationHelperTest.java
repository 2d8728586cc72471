package android.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Icon;

import com.jalsatix.virtual.core.api.VNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager host = app.getSystemService(NotificationManager.class);

    private Notification notification(Icon icon) {
        return new Notification.Builder(app, "c").setSmallIcon(icon).build();
    }

    @Test
    public void recordedNotificationsAreCancelledPerUser() {
        Notification n = notification(Icon.createWithResource(app, android.R.drawable.ic_dialog_info));
        host.notify("com.guest:t@0", 7, n);
        host.notify("com.guest:t@1", 7, n);
        VNotificationManager notifications = VNotificationManager.get();
        notifications.addNotification(7, "com.guest:t@0", "com.guest", 0);
        notifications.addNotification(7, "com.guest:t@1", "com.guest", 1);

        notifications.cancelNotification("com.guest", "com.guest:t@0", 7, 0);
        assertNull(shadowOf(host).getNotification("com.guest:t@0", 7));
        assertNotNull(shadowOf(host).getNotification("com.guest:t@1", 7));

        notifications.cancelAllNotification("com.guest", -1);
        assertEquals(0, shadowOf(host).size());
    }

    @Test
    public void switchedOffGuestIsSuppressedAndForeignIconsBecomeBitmaps() {
        VNotificationManager notifications = VNotificationManager.get();
        notifications.setNotificationsEnabledForPackage("com.muted", false, 0);
        assertFalse(notifications.areNotificationsEnabledForPackage("com.muted", 0));
        assertTrue(notifications.areNotificationsEnabledForPackage("com.muted", 1));

        Notification own = notification(Icon.createWithResource(app, android.R.drawable.ic_dialog_info));
        assertEquals(HookResultFactory.ACTION_SUPPRESS, HookResultFactory.get().process(1, own, "com.muted", 0).action);
        assertEquals(HookResultFactory.ACTION_KEEP, HookResultFactory.get().process(1, own, "com.muted", 1).action);

        Notification foreign = notification(Icon.createWithResource("android", android.R.drawable.ic_dialog_info));
        HookResultFactory.HookResult result = HookResultFactory.get().process(1, foreign, "com.muted", 1);
        assertEquals(HookResultFactory.ACTION_REPLACE, result.action);
        assertEquals(Icon.TYPE_BITMAP, result.getNotification().getSmallIcon().getType());
        assertEquals(Icon.TYPE_RESOURCE, foreign.getSmallIcon().getType());
    }
}
