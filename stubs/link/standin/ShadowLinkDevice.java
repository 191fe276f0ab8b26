// Stand-in LINK's radio: a shadow of BluetoothDevice whose RFCOMM sockets reach the stand-in LINK
// at that address, a new socket for each connection.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowLinkDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        Link link = Link.forAddress(device.getAddress());
        if (link == null || link.ble || !Radio.SERIAL.equals(uuid))
            return super.createRfcommSocketToServiceRecord(uuid);

        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowLinkSocket) Shadow.extract(socket)).link = link;
        return socket;
    }
}
