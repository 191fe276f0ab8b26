package ca.renbevik.adapt.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;
import standin.Link;
import standin.Radio;

/** Connecting from the list's row to a BLE LINK; the start commands and the preset shown. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {

    /** What the LINK received, mode polls left out. */
    static List<Character> startCommands(Link link) {
        List<Character> commands = new ArrayList<>(link.received);
        commands.removeIf(c -> c == '>');
        return commands;
    }

    @Test
    public void bleLinkConnectsAndShowsItsPreset() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        link.presetName = "Ramp";
        // An autoConnect link takes its time to come up.
        link.connectDelayMillis = 2000;

        FragmentLayout activity = AppUnderTest.connect(link);

        assertEquals("Running: Ramp", AppUnderTest.presetButtonText(activity));
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.homeViewFlipper)).getDisplayedChild());
        AppUnderTest.waitFor("the clock", () -> link.clock != null, 5000);
        assertEquals(List.of('0', 'X', '8', '('), startCommands(link).subList(0, 4));
        assertEquals(14, link.clock.length());

        // The LINK drops the link and is out of reach: connecting again fails.
        link.reachable = false;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(link.address);
        BluetoothGatt gatt = Shadows.shadowOf(device).getBluetoothGatts().get(0);
        BluetoothLink.mBluetoothLeManager.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(Tools.connectToDevice(Tools.devicesList.get(0)));
    }
}
