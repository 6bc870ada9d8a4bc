// Stand-in for the APICloud engine's part, run under Robolectric: it starts an Activity, makes
// the page's UZWebView on it, makes the class that module.json names, and runs a call script,
// one line per call:
//   moduleSmartLock.METHOD({json})   calls jsmethod_METHOD; each answer is printed as one line
//   wait(ms)                         the page's setTimeout
//   tap()                            the user taps the positive button of the open dialog
// When the script ends the page closes and the engine calls onClean().
// Run: mvn -q test -Dtest=ModuleHost -Dscript=stubs/example.js
package com.uzmap.pkg.uzcore.uzmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.SmartLock;

@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\((.*)\\);?\\s*");
    private static final Pattern WAIT = Pattern.compile("\\s*wait\\((\\d+)\\);?\\s*");

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the phone's Bluetooth is on
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        SmartLock.fromSettings(activity);
        UZModule module = load(activity);
        int dialogs = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            run(module, line, System.out::println);
            // what the page's dialogs show
            for (; dialogs < ShadowAlertDialog.getShownDialogs().size(); dialogs++) {
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(dialogs);
                System.out.println(new JSONObject().put("dialog", shadowOf(dialog).getMessage().toString()));
            }
        }
        close(module);
    }

    public static JSONObject moduleJson() throws Exception {
        try (InputStream in = ModuleHost.class.getResourceAsStream("/module.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static UZModule load(Activity activity) throws Exception {
        return (UZModule) Class.forName(moduleJson().getString("class"))
                .getConstructor(UZWebView.class).newInstance(new UZWebView(activity));
    }

    public static void run(UZModule module, String line, Consumer<JSONObject> callback) throws Exception {
        Matcher call = CALL.matcher(line);
        Matcher wait = WAIT.matcher(line);
        if (wait.matches()) {
            // Blocks this thread with sleep, unlike setTimeout in a page, which schedules its
            // callback and returns at once.
            Thread.sleep(Long.parseLong(wait.group(1)));
        } else if (line.trim().startsWith("tap()")) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (call.matches() && call.group(1).equals(moduleJson().getString("name"))) {
            String params = call.group(3).trim();
            UZModuleContext context = new UZModuleContext(new JSONObject(params.isEmpty() ? "{}" : params), callback);
            module.getClass().getMethod("jsmethod_" + call.group(2), UZModuleContext.class).invoke(module, context);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void close(UZModule module) {
        module.onClean();
    }
}
