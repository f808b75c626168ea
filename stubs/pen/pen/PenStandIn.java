// Stand-in for the Bluetooth pen device, which can't be had: it plays the pen on Robolectric's Bluetooth shadows.
package pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A pen that advertises its name to every LE scan and, once connected, answers the app's requests
 * with the pen's command set (0F0F header, the reply's group and command bytes, a length byte): it
 * keeps the key it is given, reports its power and whether it holds history, sends that history,
 * and sends the point frames written with it.
 * Its frames go out one every FRAME_MS of the main looper's clock, as over a BLE link.
 */
public class PenStandIn {
    private static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600");
    private static final UUID NOTIFY = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129601");
    private static final long FRAME_MS = 10;

    public final String address;
    /** The pen's key; null while it has none. */
    public String key;
    public int power = 85;
    /** Point frames written while not connected, sent on ReadHistoryData. */
    public final List<String> history = new ArrayList<>();
    /** Every request the pen got, as hex. */
    public final List<String> requests = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long nextFrameAt;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notify;

    public PenStandIn(String address, String name) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(new byte[0]), -40, 0));
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicWrite(g, c, status);
                answer(hex(c.getValue()));
            }
        });
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** The pen goes out of range. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Writing on paper while connected: the frames go out as they are made. */
    public void write(String... frames) {
        for (String frame : frames) {
            send(frame);
        }
    }

    private void answer(String cmd) {
        requests.add(cmd);
        if (cmd.equals("0F0F578000")) {
            send(key == null ? "0F0F57800100" : "0F0F57800101");
        } else if (cmd.startsWith("0F0F578206")) {
            key = cmd.substring(10);
            send("0F0F57820100");
        } else if (cmd.startsWith("0F0F578306")) {
            send(cmd.substring(10).equals(key) ? "0F0F57830100" : "0F0F57830101");
        } else if (cmd.equals("0F0F910100")) {
            send("0F0F9101" + hex("V1.0.1".getBytes()));
        } else if (cmd.equals("0F0F579900")) {
            send(String.format("0F0F579901%02X", power));
        } else if (cmd.equals("0F0F7100")) {
            send(history.isEmpty() ? "0F0F710000" : "0F0F710001");
        } else if (cmd.equals("0F0F810200")) {
            send(String.format("0F0F81020001%04X", history.size()));
            write(history.toArray(new String[0]));
            send("0F0F81020000");
        } else if (cmd.equals("0F0F810300")) {
            history.clear();
            send("0F0F81030101");
        }
    }

    private void send(final String frame) {
        nextFrameAt = Math.max(nextFrameAt, SystemClock.uptimeMillis()) + FRAME_MS;
        handler.postAtTime(() -> {
            byte[] bytes = new byte[frame.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
            }
            notify.setValue(bytes);
            appCallback.onCharacteristicChanged(gatt, notify);
        }, nextFrameAt);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
