package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** The Info page shows the LINK's preset, versions and cycles; LINK management its last log (BLE form). */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /** Opens Info on a connected LINK and waits for its values. */
    static FragmentLayout openInfo(Link link) {
        FragmentLayout activity = AppUnderTest.connect(link);
        AppUnderTest.openMenu(activity, 1);
        TextView cycles = activity.findViewById(R.id.cycleView).findViewById(R.id.tvRightInfo);
        AppUnderTest.waitFor("the cycles", () -> cycles.getText().toString().equals(link.cycles + " cycles"), 5000);
        return activity;
    }

    /** Taps LINK MANAGEMENT on the main page. */
    static void openManagement(FragmentLayout activity) {
        activity.findViewById(R.id.technicalView).findViewById(R.id.btn1).performClick();
        AppUnderTest.idle();
    }

    /** Opens LINK MANAGEMENT and returns the last log shown in the bar. */
    static String lastLog(FragmentLayout activity) {
        openManagement(activity);
        return ((TextView) activity.findViewById(R.id.barView).findViewById(R.id.tvLastLog)).getText().toString();
    }

    @Test
    public void bleLinkValuesAndLastLog() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        link.presetName = "Ramp";
        link.cycles = 4321;
        FragmentLayout activity = openInfo(link);
        String right = ((TextView) activity.findViewById(R.id.barView).findViewById(R.id.tvRightInfo)).getText().toString();
        assertEquals("Actual preset in unit memory: Ramp\nApp. version: 1.0\n LINK software version: 1.14.0\n LINK hardware version: 2", right);
        assertEquals("3 :: N/A", lastLog(activity));
    }
}
