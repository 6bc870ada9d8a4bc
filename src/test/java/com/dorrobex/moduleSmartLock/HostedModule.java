/*
 * Sets up, before every subclass test, an Activity with Bluetooth on, a SmartLock at MAC, the
 * module loaded by ModuleHost, and a loopback LockServer that the module is pointed at with
 * sethost; afterwards it closes the module, stops the server and closes the shared database. Tests
 * then drive the module through call, connect and tap, which each run one script line through
 * ModuleHost and collect the callbacks' JSON into answers.
 */
package com.dorrobex.moduleSmartLock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.ModuleHost;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import standin.LockServer;
import standin.SmartLock;

// The module as the host makes it, beside the stand-in lock and lock server.
@RunWith(RobolectricTestRunner.class)
public abstract class HostedModule {
    protected static final String MAC = "88:1B:99:00:00:01";
    protected Activity activity;
    protected BluetoothAdapter adapter;
    protected UZModule module;
    protected SmartLock lock;
    protected LockServer server;
    protected String host;
    /**
     * Collects what the server prints as SMS, flushed on each line, so tests can pull one-time
     * passwords out of it.
     */
    protected final ByteArrayOutputStream sms = new ByteArrayOutputStream();
    /**
     * Filled by the module's callbacks; call clears it first, tap does not.
     */
    protected final List<JSONObject> answers = new ArrayList<>();

    @Before
    public void startPage() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        lock = new SmartLock(activity, MAC, 900, "", 1234567);
        module = ModuleHost.load(activity);
        // No DES key, no address suffix, and a one-time password life of 60 seconds.
        startServer("", "", 60);
    }

    @After
    public void closePage() {
        ModuleHost.close(module);
        // A test may stop the server itself and set it to null.
        if (server != null) {
            server.stop();
        }
        SqlDbHelper.getDatabase(activity).close();
    }

    // a lock server of its own for each page; a later one replaces it
    protected void startServer(String key, String ext, int otpSecond) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new LockServer(key, "u1:123456,u2:654321", ext, otpSecond, new PrintStream(sms, true));
        // Port 0 lets the OS pick a free port; the trailing slash lets request names follow
        // directly.
        host = "http://127.0.0.1:" + server.start(0) + "/";
        call("sethost", "{host: '" + host + "'}");
    }

    // the user taps the open dialog's positive button; returns the answer it brings
    protected JSONObject tap() throws Exception {
        ModuleHost.run(module, "tap()", answers::add);
        // Throws IndexOutOfBoundsException if no answer has arrived at all.
        return answers.get(answers.size() - 1);
    }

    // registers the lock for u1 with its open type, then connects
    protected JSONObject connect(int type, String password) throws Exception {
        call("addlock", "{user_id: 'u1', lock_id: '" + MAC + "', type: " + type + ", card_enable: 1}");
        return call("connect", "{user_id: 'u1', lock_id: '" + MAC + "', password: '" + password + "', timeout: 5}");
    }

    // calls jsmethod_METHOD as a page's script does; returns the last answer
    protected JSONObject call(String method, String params) throws Exception {
        answers.clear();
        ModuleHost.run(module, "moduleSmartLock." + method + "(" + params + ")", answers::add);
        // Null when the method answered nothing during the call, as showAlert does before its
        // button is tapped.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }
}
