/*
 * Tests the base switch-settings screen through a subclass that supplies a toolbar and a fake mock
 * whose start can be made to fail. The open helper builds the launch intent from an app icon, runs
 * the activity through setup and drains the main looper. As a result, each test sees the menu and
 * any posted work already complete. The tests cover toggling the mock from the menu, killing one
 * guest app or every app, and async-task timeouts reporting on the main thread.
 */
package com.jalsatix.demo.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hook.ActivityManagerService;
import android.hook.GuestApps;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.jalsatix.demo.AppConstants;
import com.jalsatix.demo.R;
import com.jalsatix.demo.models.AppIcon;
import com.jalsatix.demo.net.ITaskHost;
import com.jalsatix.virtual.core.api.VActivityManager;

import io.reactivex.Observable;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BaseSwitchSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A settings screen as the library's user writes one: its toolbar, and a mock that can fail to start. */
    public static class MockSettings extends BaseSwitchSettingsActivity {
        Toolbar toolbar;
        boolean mocking;
        /**
         * startMock returns this value, so setting it to false makes the next start attempt fail.
         */
        boolean startWorks = true;
        /**
         * Counts cancelMock calls so a test can check that a stop happened exactly once.
         */
        int cancels;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            toolbar = new Toolbar(this);
            toolbar.setId(R.id.top_toolbar);
            setContentView(toolbar);
            // setupToolBar runs only after the toolbar with the expected id is the content view;
            // the test later reads the mock items from this toolbar's menu.
            setupToolBar();
        }

        @Override
        protected boolean startMock() {
            mocking = startWorks;
            return startWorks;
        }

        @Override
        protected void cancelMock() {
            mocking = false;
            cancels++;
        }

        @Override
        protected boolean isMockEnable() {
            return mocking;
        }
    }

    /**
     * Returns the activity after setup with the main looper idled, so work posted during creation
     * has already run.
     */
    private MockSettings open(String packageName) {
        Intent intent = BaseSettingsActivity.getLaunchIntent(app, new AppIcon("Mail", packageName, 0), MockSettings.class);
        MockSettings activity = Robolectric.buildActivity(MockSettings.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mockMenuSwitchStartsAndCancelsTheMock() {
        MockSettings activity = open("com.example.mail");
        assertEquals("Mail", activity.getAppLabel());
        assertEquals("com.example.mail", activity.getAppPackageName());
        assertEquals(0, activity.getAppUserId());
        Menu menu = activity.toolbar.getMenu();
        MenuItem label = menu.findItem(R.id.action_mock_label);
        assertEquals(activity.getString(R.string.btn_start_mock), label.getTitle().toString());
        SwitchCompat mockSwitch = menu.findItem(R.id.action_mock).getActionView().findViewById(R.id.action_switch);
        assertFalse(mockSwitch.isChecked());

        // Selecting the label item toggles the mock: the first selection starts it and checks the
        // switch, and the second cancels it.
        activity.onOptionsItemSelected(label);
        assertTrue(mockSwitch.isChecked() && activity.mocking);
        activity.onOptionsItemSelected(label);
        assertFalse(mockSwitch.isChecked() || activity.mocking);
        assertEquals(1, activity.cancels);

        // With start failing, selecting the label leaves the switch unchecked, so it never shows a
        // mock that is not running.
        activity.startWorks = false;
        activity.onOptionsItemSelected(label);
        assertFalse(mockSwitch.isChecked() || activity.mocking);
    }

    @Test
    public void killAppStopsTheAppOrEveryApp() throws Exception {
        GuestApps.install("com.example.mail");
        GuestApps.install("com.example.maps");
        GuestApps.startProcess(app.getPackageName());
        // Kills any running guest apps first, so the only live process records are the two given
        // fixed pids below.
        VActivityManager.get().killAllApps();
        // The records are created directly and given fixed pids so ShadowProcess can report which
        // pid was killed.
        ActivityManagerService.get().startProcessIfNeeded("com.example.mail", 0, "com.example.mail", -1, 0).pid = 4242;
        ActivityManagerService.get().startProcessIfNeeded("com.example.maps", 0, "com.example.maps", -1, 0).pid = 4343;

        open("com.example.mail").killApp();
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(ShadowProcess.wasKilled(4343));
        // The empty package name makes killApp act on every app, so the maps process dies too.
        open(AppConstants.EMPTY_PKG).killApp();
        assertTrue(ShadowProcess.wasKilled(4343));
    }

    @Test
    public void aTimedOutTaskReportsOnTheMainThread() throws Exception {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // Both an activity and a fragment act as task hosts, and each runs a never-ending
        // observable with a 50 ms timeout.
        for (ITaskHost host : new ITaskHost[]{open("com.example.mail"), new BaseFragment()}) {
            host.async(Observable.never(), 50, item -> { }, message -> threads.add(Thread.currentThread()));
        }
        // The sleep lets both timeouts fire in the background; idling the main looper then runs
        // the posted error callbacks, which record their thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread main = Looper.getMainLooper().getThread();
        // Each host's error callback must run exactly once, on the main thread.
        assertEquals(Arrays.asList(main, main), threads);
    }
}
