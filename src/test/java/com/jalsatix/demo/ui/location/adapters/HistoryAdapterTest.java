/*
 * Checks that the location history adapter binds one recycled row correctly three times: a named
 * location, then an unnamed one, then the named one again. The address hidden for the unnamed item
 * must reappear for the next named one.
 */
package com.jalsatix.demo.ui.location.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsatix.demo.R;
import com.jalsatix.demo.models.LocationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HistoryAdapterTest {

    @Test
    public void rowShowsNamedAndUnnamedLocationsOnOneRecycledView() {
        Context context = RuntimeEnvironment.getApplication();
        LocationData named = new LocationData();
        named.name = "Home";
        named.address = "1 Main St";
        LocationData unnamed = new LocationData();
        unnamed.latitude = 1.5;
        unnamed.longitude = 2.25;
        // The adapter is built with true, and the first bound row comes out with its icon
        // selected.
        HistoryAdapter adapter = new HistoryAdapter(context, true);
        adapter.set(Arrays.asList(named, unnamed, named));
        ListView list = new ListView(context);

        View row = adapter.getView(0, null, list);
        TextView name = row.findViewById(R.id.name);
        TextView address = row.findViewById(R.id.address);
        assertEquals("Home", name.getText().toString());
        assertEquals("1 Main St", address.getText().toString());
        assertTrue(row.findViewById(R.id.icon1).isSelected());

        // Passing the row back as convertView returns the same view. An unnamed location shows its
        // coordinates to six decimals, 1.5 becoming 1.500000, and hides the address.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("1.500000, 2.250000", name.getText().toString());
        assertEquals(View.GONE, address.getVisibility());

        // Rebinding the named item must restore the address visibility that the unnamed item
        // turned off.
        adapter.getView(2, row, list);
        assertEquals(View.VISIBLE, address.getVisibility());
    }
}
