/*
 * Connects a classic serial link from its row and checks three things: the preset button shows the
 * link's preset name, the first start commands arrive in order, and no clock is set.
 */
package ca.renbevik.adapt.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.fragment.FragmentLayout;
import standin.Link;
import standin.Radio;

/** Connecting from the list's row to a classic LINK behind its serial dongle. */
@RunWith(RobolectricTestRunner.class)
public class SerialConnectTest {

    @Test
    public void serialLinkConnectsAndShowsItsPreset() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        link.presetName = "Lift";

        FragmentLayout activity = AppUnderTest.connect(link);

        assertEquals("Running: Lift", AppUnderTest.presetButtonText(activity));
        // Unlike the BLE case in BleConnectTest, no '(' follows these three, and the clock stays
        // unset.
        assertEquals(List.of('0', 'X', '8'), BleConnectTest.startCommands(link).subList(0, 3));
        assertTrue(link.clock == null);
    }
}
