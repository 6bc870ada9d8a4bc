/*
 * Checks DeviceListAdapter on a Robolectric Activity: one row per DeviceItem, each row's two
 * TextViews filled through the view ids given to the constructor, and set replacing an item only
 * inside the list's range.
 */
package com.dorrobex.moduleSmartLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.x2921208394.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    @Test
    public void showsOneRowPerDeviceAndReplacesInRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceListAdapter adapter = new DeviceListAdapter(activity, R.layout.device_item,
                new ArrayList<>(Arrays.asList(new DeviceItem("Lock A", "88:1B:99:00:00:01"),
                        new DeviceItem("Lock B", "88:1B:99:00:00:02"))),
                R.id.device_name, R.id.device_mac);
        FrameLayout parent = new FrameLayout(activity);
        assertEquals(2, adapter.getCount());
        // With no convertView, the adapter inflates a new row for position 1.
        View row = adapter.getView(1, null, parent);
        assertEquals("Lock B", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("88:1B:99:00:00:02", ((TextView) row.findViewById(R.id.device_mac)).getText().toString());

        adapter.set(1, new DeviceItem("Lock C", "88:1B:99:00:00:03"));
        // Index 2 is past the end of the two-item list; the unchanged count shows that set neither
        // adds nor throws there.
        adapter.set(2, new DeviceItem("none", "00:00:00:00:00:00"));
        assertEquals(2, adapter.getCount());
        // Passing the old row back as convertView reuses that same View, refilled from the
        // replaced item.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("Lock C", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("88:1B:99:00:00:03", adapter.get(1).getMac());
    }
}
