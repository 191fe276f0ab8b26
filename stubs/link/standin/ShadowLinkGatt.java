// Stand-in LINK's radio: a shadow of BluetoothGatt that hands what the app writes on the UART TX
// characteristic to the stand-in LINK and notifies its replies on RX; in its bootloader, the same
// on the OTA characteristic, each write confirmed before the reply. A write carries at most the
// agreed ATT MTU less its 3-byte header, as over the air; the LINK agrees to an MTU of 64 at most.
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
    private int mtu = 23;

    /** The LINK's services become this one alone. */
    void offer(BluetoothGattService service) {
        if (offered != null)
            removeDiscoverableService(offered);
        addDiscoverableService(offered = service);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        if (link == null || getGattCallback() == null)
            return super.requestMtu(mtu);
        this.mtu = Math.min(mtu, 64);
        getGattCallback().onMtuChanged(gatt, this.mtu, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    /** What of the written value reaches the LINK. */
    private byte[] carried(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        return value.length > mtu - 3 ? java.util.Arrays.copyOf(value, mtu - 3) : value;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (link != null && Radio.OTA.equals(characteristic.getUuid()) && !isClosed()) {
            byte[] reply = link.receiveOta(carried(characteristic));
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
        for (byte[] reply : link.receive(carried(characteristic))) {
            rx.setValue(reply);
            getGattCallback().onCharacteristicChanged(gatt, rx);
        }
        if (link.bootloader && !wasInBootloader)
            Radio.restart(this, gatt, true);
        return true;
    }
}
