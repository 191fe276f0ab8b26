// Stand-in LINK's radio: puts stand-in LINKs among the bonded devices of Robolectric's Bluetooth
// adapter, a BLE one with the UART service (the OTA service while in its bootloader), a classic
// one with the serial UUID.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Radio {

    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");
    public static final UUID OTA = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");

    private static final Set<BluetoothDevice> bonded = new HashSet<>();

    /** A bonded BLE LINK named name ("Link-..."). */
    public static Link ble(String name, String address) {
        Link link = new Link(name, address, true);
        BluetoothDevice device = bond(name, address, null);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(link, gatt));
        return link;
    }

    /** A bonded classic LINK behind its serial dongle ("RNBT-..."). */
    public static Link serial(String name, String address) {
        Link link = new Link(name, address, false);
        bond(name, address, new ParcelUuid[]{new ParcelUuid(SERIAL)});
        return link;
    }

    private static BluetoothDevice bond(String name, String address, ParcelUuid[] uuids) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setUuids(uuids);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        bonded.removeIf(d -> d.getAddress().equals(address));
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
        return device;
    }

    /**
     * A new GATT client: the LINK offers its UART service and, unless it is out of reach or the
     * client is closed first, reports the connection after its delay.
     */
    private static void connect(Link link, BluetoothGatt gatt) {
        ShadowLinkGatt shadow = Shadow.extract(gatt);
        shadow.link = link;
        offer(shadow, link.bootloader);

        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(link.connectDelayMillis);
            } catch (InterruptedException e) {
                return;
            }
            if (link.reachable && !shadow.isClosed() && shadow.getGattCallback() != null)
                shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }, "stand-in LINK connect");
        thread.setDaemon(true);
        thread.start();
    }

    /** The LINK's one service: UART (TX written, RX notified), or OTA in its bootloader. */
    private static void offer(ShadowLinkGatt shadow, boolean bootloader) {
        BluetoothGattService service = new BluetoothGattService(bootloader ? OTA_SERVICE : UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (!bootloader)
            service.addCharacteristic(new BluetoothGattCharacteristic(UART_TX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(bootloader ? OTA : UART_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | (bootloader ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notified.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notified);
        shadow.offer(service);
        shadow.allowCharacteristicNotification(notified);
    }

    /** The LINK restarts, into its bootloader or its application: it drops the link and comes back. */
    static void restart(ShadowLinkGatt shadow, BluetoothGatt gatt, boolean bootloader) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(300);
                offer(shadow, bootloader);
                shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                Thread.sleep(300);
                if (!shadow.isClosed())
                    shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            } catch (InterruptedException ignored) {
            }
        }, "stand-in LINK restart");
        thread.setDaemon(true);
        thread.start();
    }
}
