/*
 * Checks how the server settings shape the module's HTTP traffic: setext's address suffix,
 * setkey's DES key, debug dialogs, and running with the server off. Each test first lets the
 * module's settings and the server's expectations differ, shows that the call fails, then makes
 * them match.
 */
package com.dorrobex.moduleSmartLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerSettingsTest extends HostedModule {
    private static final String ADDLOCK = "{user_id: 'u1', lock_id: '" + MAC + "', type: 0, card_enable: 1}";

    @Test
    public void setextAddsTheSuffixToEachAddress() throws Exception {
        // The server now accepts only paths ending in .php; without setext it answers 400 and
        // addlock fails.
        startServer("", ".php", 60);
        assertEquals("fail", call("addlock", ADDLOCK).getString("status"));
        call("setext", "{extension: '.php'}");
        assertEquals("ok", call("addlock", ADDLOCK).getString("status"));
    }

    @Test
    public void setkeyEncryptsRequestsAndAnswers() throws Exception {
        // The key has 8 characters, the least that DES takes.
        startServer("k3y-8b!t", "", 60);
        assertEquals("fail", call("addlock", ADDLOCK).getString("status"));
        // Another 8-byte key gives a body that the server can't decrypt and read, so it answers
        // 400.
        call("setkey", "{key: 'wrongkey'}");
        assertEquals("fail", call("addlock", ADDLOCK).getString("status"));
        call("setkey", "{key: 'k3y-8b!t'}");
        assertEquals("ok", call("addlock", ADDLOCK).getString("status"));
        // connect's server requests also go through the key.
        assertEquals("ok", connect(0, "").getString("status"));
    }

    @Test
    public void debugShowsRequestsInDialogs() throws Exception {
        assertEquals(true, call("debug", "{debug: '1'}").getBoolean("debug"));
        call("addlock", ADDLOCK);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        // The dialog shows the full address, host plus 'intelligent-index-addlock', followed by
        // the request JSON.
        assertTrue(shown, shown.startsWith(host + "intelligent-index-addlock {") && shown.contains("\"user_id\":\"u1\""));
        assertEquals(false, call("debug", "{debug: '0'}").getBoolean("debug"));
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        call("dellock", ADDLOCK);
        // With debug off, dellock opens no new dialog.
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void serverOffWorksWithTheLockAlone() throws Exception {
        server.stop();
        server = null;
        // With server set to '0' and no server running, the lock commands below still answer ok.
        assertEquals(false, call("server", "{server: '0'}").getBoolean("server"));
        assertEquals("ok", call("connect", "{user_id: 'u1', lock_id: '" + MAC + "', timeout: 5}").getString("status"));
        assertEquals("ok", call("openclose", "{openclose: 1}").getString("status"));
        assertEquals("ok", call("addcard", "{card: '4660', timeout: 5}").getString("status"));
        assertTrue(lock.hasCard(4660));
        assertEquals("ok", call("delcard", "{card: '4660'}").getString("status"));
        assertEquals(false, lock.hasCard(4660));
    }
}
