/*
 * Drives the module's lock commands end to end: the module reaches SmartLock over Robolectric
 * Bluetooth and the loopback LockServer over HTTP, and each test checks the JSON answers as well
 * as the state that the lock and the server's records end in. Most tests start with connect, which
 * first registers MAC for u1, since the server answers 'na' to anyone but the user who added the
 * lock; commands sent before connecting answer 'Not connected'.
 */
package com.dorrobex.moduleSmartLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.uzmodule.ModuleHost;

import org.json.JSONObject;
import org.junit.Test;

import standin.SmartLock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LockTest extends HostedModule {
    @Test
    public void scanReportsEachListedLock() throws Exception {
        // Asking for the scan status before any scanstart is an error, not an empty result.
        assertEquals("scan not start", call("scanstatus", "{}").getString("err"));
        // lock_id lists MACs split by a comma and a space; only MAC has a SmartLock behind it.
        assertEquals("ok", call("scanstart", "{lock_id: '" + MAC + ", 88:1B:99:00:00:02'}").getString("status"));
        // Gives the scan half a second to see the lock.
        Thread.sleep(500);
        JSONObject seen = call("scanstop", "{}");
        assertEquals("ok", seen.getString("status"));
        // data maps every listed MAC to 1 if it was seen and to 0 if not.
        assertEquals(1, seen.getJSONObject("data").getInt(MAC));
        assertEquals(0, seen.getJSONObject("data").getInt("88:1B:99:00:00:02"));
        // A second scanstop finds no scan running.
        assertEquals("scan not start", call("scanstop", "{}").getString("err"));
    }

    @Test
    public void connectChecksTheServerThenReadsTheBattery() throws Exception {
        // With MAC owned by u2, connect's own addlock for u1 gets 'na', and connect fails with
        // 'Not avariable'.
        call("addlock", "{user_id: 'u2', lock_id: '" + MAC + "', type: 0}");
        JSONObject refused = connect(0, "");
        assertEquals("fail", refused.getString("status"));
        assertEquals("Not avariable", refused.getString("err"));
        // Once u2 removes it, the next connect's addlock registers MAC for u1.
        call("dellock", "{user_id: 'u2', lock_id: '" + MAC + "'}");
        CardHistoryDAO history = new CardHistoryDAO(activity);
        // A swipe record stored before connecting; a successful connect sends it to the server's
        // cardhistory and empties the local table.
        history.insert(MAC, "u1", "      4660", "2026-12-16", "09:30:00");
        JSONObject connected = connect(0, "");
        assertEquals("ok", connected.getString("status"));
        // 9 is the battery level that the connected lock reports.
        assertEquals(9, connected.getInt("battery"));
        // The upload happens off the calling thread, so the test polls up to 30 × 100 ms for it to
        // reach the server.
        for (int n = 0; n < 30 && server.locks.get(MAC).history.isEmpty(); n++) {
            Thread.sleep(100);
        }
        // The card string reaches the server with its leading spaces intact.
        assertEquals("      4660", server.locks.get(MAC).history.get(0).getString("card"));
        assertEquals(0, history.getCount());
        // A second connect while linked is refused rather than reconnecting.
        assertEquals("Already connected", connect(0, "").getString("err"));
        call("disconnect", "{}");
        // A MAC that is neither registered nor backed by a lock answers 'lock_id error'.
        assertEquals("lock_id error", call("connect", "{user_id: 'u1', lock_id: '88:1B:99:00:00:09'}").getString("err"));
        // With the lock silent, the link comes up but the status read outlasts the 1 s timeout,
        // and the module ends disconnected.
        lock.answers = false;
        JSONObject silent = call("connect", "{user_id: 'u1', lock_id: '" + MAC + "', timeout: 1}");
        assertEquals("fail", silent.getString("status"));
        assertEquals("Device connect, but status read timeout", silent.getString("err"));
        assertEquals("0", call("connectstate", "{}").getString("connect"));
    }

    @Test
    public void connectnowaitConnectsInTheBackground() throws Exception {
        // This lock starts with two stored swipes; the assertions below show them read into the
        // local table.
        lock = new SmartLock(activity, MAC, 900, "4660@261216093000,1234567@261216093500", 1234567);
        assertEquals("0", call("connectstate", "{}").getString("connect"));
        // connectnowait answers 'connecting' at once and finishes on another thread, so
        // connectstate is polled up to 50 × 100 ms.
        assertEquals("connecting", call("connectnowait", "{lock_id: '" + MAC + "', timeout: 5}").getString("status"));
        JSONObject state = call("connectstate", "{}");
        for (int n = 0; n < 50 && state.getString("connect").equals("0"); n++) {
            Thread.sleep(100);
            state = call("connectstate", "{}");
        }
        assertEquals("1", state.getString("connect"));
        assertEquals(9, state.getInt("battery"));
        assertEquals("ok", call("openclose", "{openclose: 1}").getString("status"));
        // Card ids are kept padded with spaces to ten characters: '      4660' is six spaces and
        // four digits, '   1234567' three and seven.
        List<CardItem> kept = new CardHistoryDAO(activity).getAll();
        assertEquals(2, kept.size());
        assertEquals("      4660", kept.get(0).getCardId());
        assertEquals("2026-12-16", kept.get(0).getDate());
        assertEquals("09:35:00", kept.get(1).getTime());
        call("disconnect", "{}");
        // A silent lock makes the background connect give up after its 1 s timeout; the loop waits
        // for its LockConnect thread to end.
        lock.answers = false;
        call("connectnowait", "{lock_id: '" + MAC + "', timeout: 1}");
        for (int n = 0; n < 50 && connecting(); n++) {
            Thread.sleep(100);
        }
        assertEquals("0", call("connectstate", "{}").getString("connect"));
    }

    /**
     * True while any live thread's class has the simple name LockConnect.
     */
    private static boolean connecting() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getSimpleName().equals("LockConnect"));
    }

    @Test
    public void disconnectAnswersOkOnlyWhenConnected() throws Exception {
        // disconnect with nothing connected is an error.
        assertEquals("Not connected", call("disconnect", "{}").getString("err"));
        connect(0, "");
        assertTrue(lock.connected());
        assertEquals("ok", call("disconnect", "{}").getString("status"));
        assertFalse(lock.connected());
        assertEquals("0", call("connectstate", "{}").getString("connect"));
        // Exceptions thrown on background threads would otherwise go unseen; the default handler
        // is swapped to collect them and restored in finally so other tests keep the original.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            lock.answers = false;
            // With the lock silent, connectnowait links but then waits for a status that never
            // comes.
            call("connectnowait", "{lock_id: '" + MAC + "', timeout: 5}");
            for (int n = 0; n < 50 && !lock.connected(); n++) {
                Thread.sleep(50);
            }
            // While the link waits for its status, disconnect still answers 'Not connected'.
            assertEquals("Not connected", call("disconnect", "{}").getString("err"));
            // Lets the abandoned background connect run on for 2 s; any exception it throws lands
            // in crashes.
            Thread.sleep(2000);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void opencloseWithStaticPassword() throws Exception {
        assertEquals("Not connected", call("openclose", "{openclose: 1}").getString("err"));
        // Open type 1 uses the password the server gives for the lock's owner, 123456 for u1, so
        // '000000' is refused and '123456' opens.
        connect(1, "000000");
        assertEquals("password incorrect", call("openclose", "{openclose: 1}").getString("err"));
        call("disconnect", "{}");
        connect(1, "123456");
        assertEquals("ok", call("openclose", "{openclose: 1}").getString("status"));
        // Both the lock and the server's record follow each open and close.
        assertEquals(1, lock.state());
        assertEquals(1, server.locks.get(MAC).state);
        assertEquals("ok", call("openclose", "{openclose: 0}").getString("status"));
        assertEquals(0, lock.state());
        assertEquals(0, server.locks.get(MAC).state);
        // After drop(), openclose still answers ok and the lock ends up open.
        lock.drop();
        assertEquals("ok", call("openclose", "{openclose: 1}").getString("status"));
        assertEquals(1, lock.state());
    }

    @Test
    public void opencloseWithOneTimePassword() throws Exception {
        // A server whose one-time passwords live 3 seconds.
        startServer("", "", 3);
        connect(2, "");
        // Open type 2 with an empty password fails, but the server's lock info request has made a
        // six-digit password and printed it to sms.
        assertEquals("password incorrect", call("openclose", "{openclose: 1}").getString("err"));
        Matcher sms = Pattern.compile("one-time password (\\d{6})").matcher(this.sms.toString());
        assertTrue(sms.find());
        call("disconnect", "{}");
        connect(2, sms.group(1));
        assertEquals("ok", call("openclose", "{openclose: 1}").getString("status"));
        call("disconnect", "{}");
        // The server makes a new password only once the old one has expired, so the same one still
        // opens here.
        connect(2, sms.group(1));
        // 3.1 s outlasts the 3 s life, so openclose answers 'time expired'.
        Thread.sleep(3100);
        assertEquals("time expired", call("openclose", "{openclose: 1}").getString("err"));
    }

    @Test
    public void setpasswordThenOpenlockChecksIt() throws Exception {
        connect(0, "");
        String phone = "{phone: '13800138000', password: ";
        // Six digits are accepted; four here and seven below are refused.
        assertEquals("ok", call("setpassword", phone + "'246810'}").getString("status"));
        assertEquals("password length error", call("setpassword", phone + "'2468'}").getString("err"));
        assertEquals("ok", call("openlock", phone + "'246810'}").getString("status"));
        assertEquals("password incorrect", call("openlock", phone + "'246811'}").getString("err"));
        // The right password under another phone number is refused.
        assertEquals("password incorrect", call("openlock", "{phone: '13800138001', password: '246810'}").getString("err"));
        assertEquals("password length error", call("openlock", phone + "'2468101'}").getString("err"));
        // An 11-digit phone passes above; a 13-digit one is refused.
        assertEquals("phone length error", call("openlock", "{phone: '1380013800012', password: '246810'}").getString("err"));
    }

    @Test
    public void addcardByNumberAndBySwipe() throws Exception {
        connect(0, "");
        // A given card number is written to the lock and then reported to the server.
        assertEquals("ok", call("addcard", "{card: '4660', timeout: 5}").getString("status"));
        assertTrue(lock.hasCard(4660));
        assertTrue(server.locks.get(MAC).cards.contains("4660"));
        // With the lock's card memory set to one card, adding another answers 'Card Memory full'
        // and the server is not told.
        lock.cardMemory = 1;
        assertEquals("Card Memory full", call("addcard", "{card: '', timeout: 5}").getString("err"));
        assertEquals(1, server.locks.get(MAC).cards.size());
        lock.cardMemory = 1000;
        // An empty card waits up to timeout for a swipe; the swiped card reaches the server as '
        // 1234567'.
        assertEquals("ok", call("addcard", "{card: '', timeout: 5}").getString("status"));
        assertTrue(server.locks.get(MAC).cards.contains("   1234567"));
        // Swiping the same card again is refused.
        assertEquals("Card No. already exist", call("addcard", "{card: '', timeout: 5}").getString("err"));
    }

    @Test
    public void delcardRemovesFromLockAndServer() throws Exception {
        connect(0, "");
        call("addcard", "{card: '4660', timeout: 5}");
        assertEquals("ok", call("delcard", "{card: '4660'}").getString("status"));
        assertFalse(lock.hasCard(4660));
        assertFalse(server.locks.get(MAC).cards.contains("4660"));
        // Deleting the same card twice gives 'Del command error'.
        assertEquals("Del command error", call("delcard", "{card: '4660'}").getString("err"));
    }

    @Test
    public void setcardSendsTheOperationThenTellsTheServer() throws Exception {
        connect(0, "");
        call("addcard", "{card: '4660', timeout: 5}");
        // 'inactive' and 'active' leave the card in the server's set; only 'del' removes it from
        // both the lock and the server.
        assertEquals("ok", call("setcard", "{operation: 'inactive', card: '4660'}").getString("status"));
        assertTrue(server.locks.get(MAC).cards.contains("4660"));
        assertEquals("ok", call("setcard", "{operation: 'active', card: '4660'}").getString("status"));
        assertTrue(server.locks.get(MAC).cards.contains("4660"));
        assertEquals("ok", call("setcard", "{operation: 'del', card: '4660'}").getString("status"));
        assertFalse(lock.hasCard(4660));
        assertFalse(server.locks.get(MAC).cards.contains("4660"));
    }

    @Test
    public void addlockAndDellockKeepTheOwner() throws Exception {
        String lockOf = "{lock_id: '" + MAC + "', type: 0, user_id: ";
        assertEquals("ok", call("addlock", lockOf + "'u1'}").getString("status"));
        // A non-owner gets the server's 'na', and the record stays.
        assertEquals("na", call("dellock", lockOf + "'u2'}").getString("status"));
        assertEquals("ok", call("dellock", lockOf + "'u1'}").getString("status"));
        // With the record gone, the server answers 'fail'.
        assertEquals("fail", call("dellock", lockOf + "'u1'}").getString("status"));
    }

    @Test
    public void onCleanStopsTheBackgroundConnectAndClosesTheConnection() throws Exception {
        // Closing the module ends, within 200 ms, the background connect that connectnowait began.
        call("connectnowait", "{lock_id: '" + MAC + "', timeout: 5}");
        ModuleHost.close(module);
        Thread.sleep(200);
        assertFalse(connecting());
        // A new module instance is pointed at the same server before connecting.
        module = ModuleHost.load(activity);
        call("sethost", "{host: '" + host + "'}");
        connect(0, "");
        assertTrue(lock.connected());
        ModuleHost.close(module);
        // onClean also drops an open Bluetooth link.
        assertFalse(lock.connected());
    }

    @Test
    public void bleClassSendsCommandsWithoutJsMethods() throws Exception {
        // BLEClass is an inner class, so it is made on the module instance and used without any
        // jsmethod.
        APIModuleSmartlock.BLEClass ble = ((APIModuleSmartlock) module).new BLEClass(activity);
        assertTrue(ble.initialize());
        assertTrue(ble.connect(MAC));
        // getServiceState is polled up to 50 × 50 ms after connect, before any command is sent.
        for (int n = 0; n < 50 && !ble.getServiceState(); n++) {
            Thread.sleep(50);
        }
        // Each command answers true once the service state is ready.
        assertTrue(ble.Lock_SetBuzzer(true));
        assertTrue(ble.getCommandStatus());
        assertTrue(ble.Lock_CardModule(false));
        assertTrue(ble.Lock_QueryCard(1));
        assertTrue(ble.Lock_Quit());
    }
}
