/*
 * Checks that the action-bar title tracks the mode letter the Link answers to its '>' query: 'A'
 * gives the automatic title, 'C' the reduced-power one and 'B' manual. The reduced-power warning
 * dialog must appear when the mode leaves automatic and again when the title is tapped.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** The action bar follows the LINK's mode, polled every second. */
@RunWith(RobolectricTestRunner.class)
public class ModeTest {

    private static void waitForTitle(FragmentLayout activity, String title) {
        TextView view = activity.findViewById(R.id.action_bar_title);
        // Waits up to 10 s, which leaves time for several mode polls; the title view is looked up
        // once and read again on each check.
        AppUnderTest.waitFor(title, () -> view.getText().toString().equals(title), 10000);
    }

    private static boolean reducedPowerWarningShown() {
        return AppUnderTest.dialogText().contains("( ! ) REDUCED POWER MODE ( ! )");
    }

    @Test
    public void titleFollowsModeAndTappingItWarnsInReducedPower() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        FragmentLayout activity = AppUnderTest.connect(link);
        waitForTitle(activity, "AUTOMATIC MODE");

        link.mode = 'C';
        waitForTitle(activity, "REDUCED POWER MODE - START/END");
        // Leaving the automatic mode warns once.
        assertTrue(reducedPowerWarningShown());
        AppUnderTest.tapInDialog(R.id.btnDecline);
        // Declining closes the dialog, so the later check proves that the title tap itself reopens
        // it.
        assertTrue(!reducedPowerWarningShown());

        activity.findViewById(R.id.action_bar_title).performClick();
        AppUnderTest.idle();
        assertTrue(reducedPowerWarningShown());

        link.mode = 'B';
        waitForTitle(activity, "MANUAL MODE");
    }
}
