// Stand-in LINK's radio: a shadow of BluetoothGatt that hands what the app writes on the UART TX
// characteristic to the stand-in LINK and notifies its replies on RX; in its bootloader, the same
// on the OTA characteristic, each write confirmed before the reply.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowLinkGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    Link link;
    private BluetoothGattService offered;

    /** The LINK's services become this one alone. */
    void offer(BluetoothGattService service) {
        if (offered != null)
            removeDiscoverableService(offered);
        addDiscoverableService(offered = service);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (link != null && Radio.OTA.equals(characteristic.getUuid()) && !isClosed()) {
            byte[] reply = link.receiveOta(characteristic.getValue());
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (reply.length > 0) {
                characteristic.setValue(reply);
                getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
            if (!link.bootloader)
                Radio.restart(this, gatt, false);
            return true;
        }
        if (link == null || !Radio.UART_TX.equals(characteristic.getUuid()))
            return super.writeCharacteristic(characteristic);
        if (isClosed())
            return false;

        boolean wasInBootloader = link.bootloader;
        BluetoothGattCharacteristic rx = characteristic.getService().getCharacteristic(Radio.UART_RX);
        for (byte[] reply : link.receive(characteristic.getValue())) {
            rx.setValue(reply);
            getGattCallback().onCharacteristicChanged(gatt, rx);
        }
        if (link.bootloader && !wasInBootloader)
            Radio.restart(this, gatt, true);
        return true;
    }
}
