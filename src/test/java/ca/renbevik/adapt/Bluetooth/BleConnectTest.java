package ca.renbevik.adapt.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.fragment.FragmentLayout;
import standin.Link;
import standin.Radio;

/** J3: connecting from the list's row to a BLE LINK; the start commands and the preset shown. */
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

        FragmentLayout activity = AppUnderTest.connect(link);

        assertEquals("Running: Ramp", AppUnderTest.presetButtonText(activity));
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.homeViewFlipper)).getDisplayedChild());
        AppUnderTest.waitFor("the clock", () -> link.clock != null, 5000);
        assertEquals(List.of('0', 'X', '8', '('), startCommands(link).subList(0, 4));
        assertEquals(14, link.clock.length());
    }
}
