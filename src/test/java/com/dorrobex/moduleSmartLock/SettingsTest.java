/*
 * Covers the module calls that need no lock: showAlert and its button, the Bluetooth status and
 * the request to enable it, and sethost's check of the address.
 */
package com.dorrobex.moduleSmartLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends HostedModule {
    @Test
    public void showAlertAnswersWhenOkIsTapped() throws Exception {
        // showAlert answers nothing until a button is tapped.
        assertNull(call("showAlert", "{msg: 'door open'}"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("door open", shadowOf(dialog).getMessage().toString());
        // The positive button answers buttonIndex 1.
        assertEquals(1, tap().getInt("buttonIndex"));
    }

    @Test
    public void btstatusAndBtopenFollowTheAdapter() throws Exception {
        assertEquals("ok", call("btstatus", "{}").getString("status"));
        assertEquals("ok", call("btopen", "{}").getString("status"));
        // With Bluetooth already on, btopen starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(adapter).setEnabled(false);
        assertEquals("fail", call("btstatus", "{}").getString("status"));
        // With Bluetooth off, btopen answers 'open' and starts the system's enable request.
        assertEquals("open", call("btopen", "{}").getString("status"));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }

    @Test
    public void sethostTakesHttpHttpsOrEmptyOnly() throws Exception {
        assertEquals("ok", call("sethost", "{host: 'http://127.0.0.1:9/'}").getString("status"));
        // An empty host is accepted, as are http and https addresses.
        assertEquals("ok", call("sethost", "{host: ''}").getString("status"));
        assertEquals("ok", call("sethost", "{host: 'https://127.0.0.1/'}").getString("status"));
        JSONObject refused = call("sethost", "{host: 'ftp://127.0.0.1/'}");
        assertEquals("fail", refused.getString("status"));
        assertTrue(refused.getString("err").contains("http://"));
        // A scheme with no host behind it is refused.
        assertEquals("fail", call("sethost", "{host: 'http://'}").getString("status"));
    }
}
