// Stand-in LINK's radio: puts stand-in LINKs among the bonded devices of Robolectric's Bluetooth
// adapter, a BLE one with the UART service, a classic one with the serial UUID.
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
        BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UART_TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UART_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(rx);
        shadow.link = link;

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
}
