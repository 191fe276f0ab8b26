/*
 * Tests the dialog of bonded LINK devices that opens when the app starts. It checks which bonded
 * devices get a row, and when the empty state with its settings and scan buttons shows after the
 * scan cycle. Devices are shadow objects handed to the shadow adapter before the start.
 */
package ca.renbevik.adapt.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;

/** The list of bonded LINK devices. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothListDialogTest {

    /**
     * Builds a shadow device with a name and, when a UUID is given, that single service UUID.
     */
    private static BluetoothDevice device(String address, String name, String uuid) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        if (uuid != null)
            shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(uuid)});
        return device;
    }

    @Test
    public void listsBleAndSerialLinksOnly() {
        Set<BluetoothDevice> bonded = new HashSet<>();
        // Has no service UUID at all, yet the assertion below shows it listed.
        bonded.add(device("00:11:22:33:44:01", "Link-0001", null));
        // Carries the Serial Port Profile UUID.
        bonded.add(device("00:11:22:33:44:02", "RNBT-0002", "00001101-0000-1000-8000-00805f9b34fb"));
        // An audio device's UUID: this device must get no row.
        bonded.add(device("00:11:22:33:44:03", "Headset", "0000110b-0000-1000-8000-00805f9b34fb"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

        AppUnderTest.start(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.BTList);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.addAll(AppUnderTest.texts(list.getAdapter().getView(i, null, list)));
        // Rows come in no fixed order, so the texts are sorted. Each row adds its name and its
        // Connect button's text.
        names.sort(null);
        assertEquals(List.of("Connect", "Connect", "Link-0001", "RNBT-0002"), names);

        // After the scan cycle (BLE, then classic discovery) no empty state is shown.
        AppUnderTest.idle(9000);
        assertEquals(View.GONE, dialog.findViewById(R.id.tvEmptyState).getVisibility());
    }

    @Test
    public void noLinkShowsEmptyStateAfterScan() {
        AppUnderTest.start(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Before the scan has run, the empty state stays hidden even though there is nothing to
        // list.
        assertEquals(View.GONE, dialog.findViewById(R.id.tvEmptyState).getVisibility());

        AppUnderTest.idle(9000);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvEmptyState).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnGoToSettings).getVisibility());
        assertTrue(AppUnderTest.texts(dialog.findViewById(R.id.btnScan)).contains("Scan"));
    }
}
