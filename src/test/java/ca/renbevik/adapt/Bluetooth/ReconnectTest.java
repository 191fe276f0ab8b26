/*
 * Drives the device list's row through one connection attempt: Cancel while the attempt runs,
 * Disconnect once a scan result refreshes the list, then a fresh Connect.
 * connectAgainAfterDisconnect is shared with SerialReconnectTest, which runs it for a classic link
 * in a process of its own.
 */
package ca.renbevik.adapt.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;
import standin.Link;
import standin.Radio;

/** Cancel and Disconnect on the list's row, then Connect again. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    private static Button connectButton(Link link) {
        return AppUnderTest.deviceRow(link.name).findViewById(R.id.btnConnect);
    }

    @Test
    public void cancelAndDisconnectOnTheRowThenConnectAgain() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        // A minute-long connect delay keeps the attempt in progress through every step up to the
        // Disconnect click.
        link.connectDelayMillis = 60_000;
        FragmentLayout activity = AppUnderTest.start(true);

        connectButton(link).performClick();
        assertEquals("Cancel", connectButton(link).getText().toString());
        // A signal report refreshes the list: the attempt in progress offers Disconnect.
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_NAME, link.name).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -55);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        AppUnderTest.idle();
        assertEquals("Disconnect", connectButton(link).getText().toString());

        connectButton(link).performClick();
        // The attempt ends there: no new one starts.
        assertEquals("Disconnecting...", connectButton(link).getText().toString());
        // The wait's condition is only the clock: it lets 1.5 s of real time pass so the ending
        // attempt has run out before the checks.
        long end = System.currentTimeMillis() + 1500;
        AppUnderTest.waitFor("the attempt to end", () -> System.currentTimeMillis() > end, 3000);
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.homeViewFlipper)).getDisplayedChild());
        // No start command ever reached the link, so the cancelled attempt never completed.
        assertTrue(link.received.isEmpty());

        // Shortened so that the fresh attempt completes well within the 15 s wait.
        link.connectDelayMillis = 100;
        ShadowDialog.getLatestDialog().findViewById(R.id.btnScan).performClick();
        AppUnderTest.idle();
        connectButton(link).performClick();
        AppUnderTest.waitFor("the preset name", () -> AppUnderTest.presetButtonText(activity).equals("Running: Standard"), 15000);
    }

    /** Connects through the row, disconnects as the row's Disconnect does, then connects again. */
    static void connectAgainAfterDisconnect(Link link) {
        AppUnderTest.connect(link);
        Tools.disconnectDevice();
        assertTrue(!CommunicationsManager.getConnectionStatus());

        // Commands already received are counted first, so the wait below needs at least two new
        // ones sent on the new connection.
        int before = link.received.size();
        Tools.connectAsync(Tools.devicesList.get(0));
        AppUnderTest.waitFor("commands after the new connection",
                () -> CommunicationsManager.getConnectionStatus() && link.received.size() > before + 1, 15000);
    }
}
