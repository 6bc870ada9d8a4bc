// Stand-in for the smart lock, a BLE device that can't be had here. It lives inside the
// Robolectric host: it advertises its MAC to every running LE scan, accepts connectGatt on that
// MAC, offers the lock's service, reads each command packet written to TX and answers through
// TX's notification, from its own thread, out of its own state.
// Settings (system properties): lock.mac, lock.voltage (battery voltage, 900 = 9.00 V),
// lock.records (stored swipe records "card@yyMMddHHmmss,..."), lock.card (the card a swipe presents).
// A test may make it drop the link (drop), stop answering (answers) or hold fewer cards (cardMemory).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dorrobex.moduleSmartLock.APIModuleSmartlock.BLEClass;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Commands reach receive through the callback that accept wraps around the app's own, after each
 * onCharacteristicWrite has been passed on. receive checks and decodes them with DEC and answers
 * 20 ms later on the single radio thread. That thread also advertises every 100 ms and shuts
 * itself down once Robolectric's application changes, so a lock does not outlive its test. Answers
 * are encoded with ENC, the inverse of DEC that the static block builds, under a random offset,
 * and go out only while the client has written the enable value to TX's descriptor. accept
 * overwrites gatt, app and tx on each new connection, so only the latest client hears answers. A B
 * command with 2 in its second byte must match the nine bytes that P stored. A swipe request (E
 * with 1) is acknowledged first, and the configured card is stored and reported 300 ms later.
 * Stored cards reject a duplicate with E -2 and report FFFFFF once cardMemory is exceeded.
 */
public class SmartLock {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FIRMWARE = 1;
    // the lock's packet table 1 (decoding); encoding is its inverse
    private static final int[] DEC = {
            0x1c, 0xea, 0x50, 0xdb, 0x75, 0xa9, 0xf2, 0x99, 0x8f, 0x9b, 0x5e, 0x3e, 0xd5, 0x5f, 0x01, 0xcc,
            0x05, 0x81, 0xc5, 0x40, 0xa8, 0x2e, 0xdf, 0x7d, 0x80, 0x13, 0xf4, 0x39, 0xa1, 0xf3, 0xcd, 0x7c,
            0xad, 0x8d, 0x06, 0x04, 0xbc, 0xaa, 0x0a, 0x21, 0xd6, 0x68, 0xaf, 0x00, 0xac, 0xbe, 0xf8, 0x2a,
            0x4f, 0xe3, 0x2d, 0x44, 0xb5, 0xf1, 0x84, 0x87, 0x32, 0xde, 0x03, 0x89, 0xc8, 0x8c, 0xed, 0x2f,
            0xe4, 0x47, 0xa3, 0x9f, 0x17, 0xc2, 0xeb, 0x74, 0xfd, 0x67, 0xc9, 0xab, 0x1e, 0xbd, 0xb9, 0xef,
            0x7f, 0x22, 0x71, 0x52, 0x66, 0x86, 0x5c, 0x28, 0x08, 0x30, 0x2c, 0xe0, 0x19, 0xe9, 0x85, 0x15,
            0xee, 0x90, 0x97, 0x29, 0x4d, 0x43, 0x6e, 0x37, 0x58, 0x9d, 0xc4, 0x93, 0xf9, 0x94, 0x4b, 0xbf,
            0x0e, 0xd1, 0x36, 0xff, 0x3f, 0xd8, 0x09, 0xec, 0xae, 0x3d, 0x3c, 0x92, 0x0f, 0xe6, 0x6f, 0xb2,
            0x1d, 0x24, 0xa7, 0x48, 0x34, 0x25, 0x53, 0x35, 0x46, 0x31, 0x6d, 0x11, 0x98, 0xf5, 0xf6, 0x3a,
            0xb3, 0xf7, 0xb1, 0x60, 0xb7, 0x41, 0x95, 0x12, 0xe2, 0xfa, 0x38, 0x1b, 0x72, 0x2b, 0x9e, 0xc7,
            0xdd, 0xda, 0xd2, 0x77, 0x23, 0x02, 0x82, 0x3b, 0x4e, 0x96, 0x7a, 0xa5, 0x49, 0xb6, 0xb0, 0x33,
            0x45, 0xf0, 0xe1, 0xc0, 0x5d, 0xe5, 0x10, 0xa0, 0x26, 0x83, 0x4a, 0x16, 0x0d, 0xb4, 0x73, 0x6c,
            0x78, 0x70, 0xba, 0x9a, 0x51, 0x76, 0x6a, 0x18, 0x63, 0x14, 0x65, 0x9c, 0xc1, 0xd3, 0xc6, 0x5b,
            0x57, 0x91, 0x7b, 0x27, 0xe8, 0x20, 0xc3, 0xcb, 0x61, 0x55, 0xfc, 0x5a, 0x59, 0x42, 0x0b, 0x07,
            0xe7, 0xca, 0x69, 0x54, 0xfb, 0xfe, 0x6b, 0x56, 0xa4, 0xd4, 0x1a, 0xa6, 0xd7, 0x64, 0x4c, 0xd9,
            0x7e, 0xce, 0x0c, 0xb8, 0x8e, 0x79, 0xdc, 0x62, 0x1f, 0xd0, 0xcf, 0xbb, 0x88, 0x8b, 0xa2, 0x8a};
    private static final int[] ENC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            ENC[DEC[i]] = i;
        }
    }

    private final String mac;
    private final int voltage;
    private final long swipeCard;
    private final Deque<String> records = new ArrayDeque<>();
    private final Set<Long> cards = new HashSet<>();
    private final Random random = new Random();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lock");
        t.setDaemon(true);
        return t;
    });
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private byte[] phonePassword;
    private int state;
    public volatile boolean answers = true;
    public volatile int cardMemory = 1000;

    public SmartLock(Context context, String mac, int voltage, String records, long swipeCard) {
        this.mac = mac;
        this.voltage = voltage;
        this.swipeCard = swipeCard;
        for (String record : records.split(",")) {
            if (!record.isEmpty()) {
                this.records.add(record);
            }
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        Object application = RuntimeEnvironment.getApplication();
        radio.scheduleWithFixedDelay(() -> {
            if (application != RuntimeEnvironment.getApplication()) {
                radio.shutdown();
                return;
            }
            try {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, new byte[0]);
                }
            } catch (RuntimeException busy) {
                // the scan list changed while it was read: the next advertisement reaches it
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    public static SmartLock fromSettings(Context context) {
        return new SmartLock(context, System.getProperty("lock.mac", "88:1B:99:00:00:01"),
                Integer.getInteger("lock.voltage", 900), System.getProperty("lock.records", ""),
                Long.getLong("lock.card", 1234567));
    }

    public int state() {
        return state;
    }

    public boolean hasCard(long card) {
        return cards.contains(card);
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    // the lock ends the link on its side
    public void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    // a new GATT client: offer the service, report STATE_CONNECTED a moment later; once closed, it hears nothing
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BLEClass.BLE_UUID_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(UUID.fromString(BLEClass.BLE_UUID_TX),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BLEClass.BLE_UUID_RX),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (!shadow.isClosed()) {
                    app.onConnectionStateChange(g, status, newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (!shadow.isClosed()) {
                    app.onCharacteristicWrite(g, c, status);
                    receive(c.getValue());
                }
            }
        });
        radio.schedule(() -> {
            if (!shadow.isClosed()) {
                shadow.notifyConnection(mac);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    // FF AA 55, table index + offset * 16, length, payload, XOR sum; payload and sum encoded
    private void receive(byte[] data) {
        if (!answers || data.length < 6 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xAA || (data[2] & 0xFF) != 0x55
                || (data[3] & 0xF) != 1 || data.length != 6 + (data[4] & 0xFF)) {
            return;
        }
        int offset = (data[3] >>> 4) & 0xF;
        byte[] payload = new byte[data[4] & 0xFF];
        int sum = 0;
        for (int n = 0; n < payload.length; n++) {
            payload[n] = (byte) (DEC[data[5 + n] & 0xFF] - offset);
            sum ^= payload[n];
        }
        if (payload.length > 0 && (byte) sum == (byte) (DEC[data[5 + payload.length] & 0xFF] - offset)) {
            radio.schedule(() -> notify(answer(payload)), 20, TimeUnit.MILLISECONDS);
        }
    }

    private byte[] answer(byte[] p) {
        switch (p[0]) {
            case 'C':
                return new byte[]{'C', (byte) voltage, (byte) (voltage >> 8), (byte) state, 0,
                        (byte) records.size(), (byte) (records.size() >> 8), FIRMWARE};
            case 'B':
                if (p[1] == 2) {
                    boolean right = phonePassword != null && Arrays.equals(phonePassword, Arrays.copyOfRange(p, 3, 12));
                    state = right ? 1 : state;
                    return new byte[]{'B', (byte) (right ? 1 : 0)};
                }
                state = p[1];
                return new byte[]{'B', 1};
            case 'P':
                phonePassword = Arrays.copyOfRange(p, 1, 10);
                return new byte[]{'P', 1};
            case 'D':
                return swipeRecord(records.poll());
            case 'E':
                if (p[1] == 1) {
                    radio.schedule(() -> notify(store(swipeCard)), 300, TimeUnit.MILLISECONDS);
                    return new byte[]{'E', 1};
                }
                return store(card(p, 3));
            case 'F':
                return new byte[]{'F', (byte) (cards.remove(card(p, 2)) ? 1 : 0)};
            default: // G, M, S, Q
                return new byte[]{p[0], 1};
        }
    }

    private static long card(byte[] p, int at) {
        return (p[at] & 0xFF) | ((p[at + 1] & 0xFF) << 8) | ((long) (p[at + 2] & 0xFF) << 16);
    }

    private byte[] store(long card) {
        if (!cards.add(card)) {
            return new byte[]{'E', -2};
        }
        if (cards.size() > cardMemory) { // memory full: card FFFFFF
            cards.remove(card);
            return new byte[]{'E', 2, -1, -1, -1};
        }
        return new byte[]{'E', 2, (byte) card, (byte) (card >> 8), (byte) (card >> 16)};
    }

    // D, date and time in BCD (yy MM dd HH mm ss), card high byte first; card 0 when none is left
    private static byte[] swipeRecord(String record) {
        byte[] answer = new byte[10];
        answer[0] = 'D';
        if (record != null) {
            String[] parts = record.split("@");
            for (int n = 0; n < 6; n++) {
                answer[1 + n] = (byte) Integer.parseInt(parts[1].substring(2 * n, 2 * n + 2), 16);
            }
            long card = Long.parseLong(parts[0]);
            answer[7] = (byte) (card >> 16);
            answer[8] = (byte) (card >> 8);
            answer[9] = (byte) card;
        }
        return answer;
    }

    // AA 55, table 1 + offset * 16, length, payload, XOR sum; sent only while TX notifies
    private void notify(byte[] payload) {
        if (!Arrays.equals(tx.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        int offset = random.nextInt(16);
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) (1 + offset * 16);
        frame[3] = (byte) payload.length;
        int sum = 0;
        for (int n = 0; n < payload.length; n++) {
            frame[4 + n] = (byte) ENC[(payload[n] + offset) & 0xFF];
            sum ^= payload[n];
        }
        frame[4 + payload.length] = (byte) ENC[(sum + offset) & 0xFF];
        BluetoothGattCharacteristic note = new BluetoothGattCharacteristic(tx.getUuid(), tx.getProperties(), tx.getPermissions());
        note.setValue(frame);
        app.onCharacteristicChanged(gatt, note);
    }
}
