/*
 * Checks the move-list adapter with one package installed for users 0 and 1. The rows are labelled
 * Mail and Mail (2), and a click reports the row position to the listener. After that click, each
 * row of the same package binds with its button disabled.
 */
package com.jalsatix.demo.ui.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.jalsatix.demo.models.AppLaunchIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppListAdapterTest {

    @Test
    public void clickReportsRowAndDisablesEveryUsersRowOfThatPackage() {
        Context context = RuntimeEnvironment.getApplication();
        InstalledAppListAdapter adapter = new InstalledAppListAdapter(context);
        List<Integer> clicked = new ArrayList<>();
        adapter.setListener((pos, data) -> clicked.add(pos));
        // The adapter is enabled before binding, and the first bind shows the button enabled.
        adapter.setEnabled(true);
        adapter.set(Arrays.asList(
                new AppLaunchIcon("Mail", "com.example.mail", 0, null, "1.0"),
                new AppLaunchIcon("Mail", "com.example.mail", 1, null, "1.0")));
        FrameLayout parent = new FrameLayout(context);
        InstalledAppListAdapter.MoveViewHolder first = adapter.onCreateViewHolder(parent, 0);
        InstalledAppListAdapter.MoveViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        adapter.onBindViewHolder(second, 1);
        assertEquals("Mail", first.label.getText().toString());
        assertEquals("Mail (2)", second.label.getText().toString());
        // The location field shows the version string passed to the icon, 1.0.
        assertEquals("1.0", second.location.getText().toString());
        assertTrue(first.button.isEnabled());

        first.button.performClick();
        assertEquals(Arrays.asList(0), clicked);
        // Rebinding user 1's row after user 0's click shows that the click disabled the package
        // for every user, not only the clicked row.
        adapter.onBindViewHolder(second, 1);
        assertFalse(second.button.isEnabled());
    }
}
