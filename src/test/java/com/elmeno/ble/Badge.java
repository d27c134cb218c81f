package com.elmeno.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elmeno.IDeviceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * The badge, which cannot be had here: Robolectric's BluetoothGatt shadow carrying the badge's UART and
 * battery services. Each write reaches {@link #answer}; its reply is notified to the app's callback inside
 * the write, or from another thread after {@link #answerDelay} ms.
 */
public class Badge {
    public static final String MAC = "C4:82:3F:00:11:22";

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    public final List<byte[]> writes = new ArrayList<>();
    public volatile Function<byte[], byte[]> answer = written -> null;
    public volatile long answerDelay;
    final BluetoothGattCharacteristic rx;
    final BluetoothGattCharacteristic level;
    private final BluetoothGattService uart;
    private final BluetoothGattService battery;

    public Badge(int batteryLevel) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("Badge");
        shadowOf(device).setCreatedBond(true);
        uart = new BluetoothGattService(UUIDManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDManager.UART_TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(UUIDManager.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(rx);
        battery = new BluetoothGattService(UUIDManager.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        level = new BluetoothGattCharacteristic(UUIDManager.BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) batteryLevel});
        battery.addCharacteristic(level);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.addDiscoverableService(uart);
        shadow.addDiscoverableService(battery);
        for (BluetoothGattCharacteristic c : uart.getCharacteristics()) {
            shadow.allowCharacteristicNotification(c);
        }
        shadow.allowCharacteristicNotification(level);
    }

    public void connect() {
        shadowOf(gatt).notifyConnection(MAC);
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(MAC);
    }

    public synchronized void notify(byte[] value) {
        rx.setValue(value);
        app.onCharacteristicChanged(gatt, rx);
    }

    public synchronized byte[] lastWrite() {
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            byte[] written = c.getValue().clone();
            synchronized (Badge.this) {
                writes.add(written);
            }
            final byte[] reply = answer.apply(written);
            if (reply == null) {
                return;
            }
            if (answerDelay == 0) {
                Badge.this.notify(reply);
            } else {
                new Thread(() -> {
                    try {
                        Thread.sleep(answerDelay);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Badge.this.notify(reply);
                }).start();
            }
        }
    }

    // ---- frames, as the badge reads and writes them

    /** The data field of a 5DCC frame, in hex: without its 7-byte header and 2-byte check. */
    public static String field(byte[] frame) {
        String hex = HexDump.toHexString(frame);
        return hex.length() < 18 ? "" : hex.substring(14, hex.length() - 4);
    }

    /** The text of a command frame: its data field without the 7E 01 "0000" ... ";" 03 envelope. */
    public static String command(byte[] frame) {
        String f = field(frame);
        if (!f.startsWith("7E0130303030") || !f.endsWith("3B03")) {
            return null;
        }
        return new String(BluetoothUtils.getHexBytes(f.substring(12, f.length() - 4)));
    }

    /** One 5DCC packet of a message of count packets carrying dataHex, totalLength bytes in all. */
    public static byte[] packet(int count, int index, String dataHex, int totalLength) {
        String hex = String.format("5DCC%02X%02X%02X%04X", count, index, dataHex.length() / 2, totalLength) + dataHex;
        return BluetoothUtils.getHexBytes(hex + String.format("%04X", crc16(BluetoothUtils.getHexBytes(dataHex))));
    }

    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i)) & 1) == 1;
                boolean top = (crc & 0x8000) != 0;
                crc = (crc << 1) & 0xFFFF;
                if (bit ^ top) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }

    /** The badge's reply envelope 02 01 "0000" text 06 ";" 03, as bytes. */
    public static byte[] reply(String text) {
        return ("\u0002\u00010000" + text + "\u0006;\u0003").getBytes();
    }

    // ---- the Android host's part

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the library's process-wide state, as a new process would have it. */
    public static void reset() {
        StrUtil.MANUFACTURER = "elmeno";
        BluetoothLeService.isConnect = false;
        BluetoothLeService.connectedmac = "";
        BluetoothLeService.connectFromScan = false;
        BluetoothLeService.isGetDeviceState = false;
        BluetoothLeService.deviceStateData = "";
        BluetoothLeService.deviceStateBattery = "";
        BluetoothLeService.mContext = null;
        IDeviceImpl.connected = false;
        BleUpdate.mRevData = null;
        BleUpdate.battery = 0;
        ReflectionHelpers.setStaticField(ElmenoScanner.class, "mBluetoothLeService", null);
        ReflectionHelpers.setStaticField(ElmenoBLE.class, "mReceiver", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The phone's adapter refusing enable(), as Android 13 and later do. */
    @Implements(BluetoothAdapter.class)
    public static class EnableRefused extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    /** Creates BluetoothLeService and hands its binder to whoever binds it. */
    public static BluetoothLeService service() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeService.class), service.onBind(new Intent()));
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** The device's LE advertisement reaches the scan under way; waits until the library bonds it. */
    public static void advertise(BluetoothDevice device, byte[] record) throws InterruptedException {
        shadowOf(device).setCreatedBond(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -40, record);
        for (int i = 0; i < 500 && device.getBondState() != BluetoothDevice.BOND_BONDED; i++) {
            Thread.sleep(10);
        }
    }

    /** An LE peripheral advertises name as its manufacturer data (the SF QR's search name). */
    public static void advertiseName(BluetoothDevice device, String name) throws InterruptedException {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.PERIPHERAL)));
        byte[] record = new byte[31];
        record[0] = (byte) (3 + name.length());
        record[1] = (byte) 0xFF;
        System.arraycopy(name.getBytes(), 0, record, 4, name.length());
        advertise(device, record);
    }

    /** The OS's bond broadcast for a device that has just bonded. */
    public static void bonded(BluetoothDevice device) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        app().sendBroadcast(intent);
        idle();
    }

    /** Collects the broadcasts of the given actions. */
    public static List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return intents;
    }
}
