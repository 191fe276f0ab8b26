// Stand-in LINK's radio: a shadow of BluetoothGatt that hands what the app writes on the UART TX
// characteristic to the stand-in LINK and notifies its replies on RX.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowLinkGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    Link link;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (link == null || !Radio.UART_TX.equals(characteristic.getUuid()))
            return super.writeCharacteristic(characteristic);
        if (isClosed())
            return false;

        BluetoothGattCharacteristic rx = characteristic.getService().getCharacteristic(Radio.UART_RX);
        for (byte[] reply : link.receive(characteristic.getValue())) {
            rx.setValue(reply);
            getGattCallback().onCharacteristicChanged(gatt, rx);
        }
        return true;
    }
}
