/*
 * The Link here reports software version 010005. The test waits for its 'R' frame, on which the
 * Link returns to station 1 and enters its bootloader, and then checks that no ';' frame was sent.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import standin.Link;
import standin.Radio;

/** A LINK older than 1.10 is reset with 'R', no homing. */
@RunWith(RobolectricTestRunner.class)
public class ResetOldLinkTest {

    @Test
    public void oldLinkGetsReset() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        link.softwareVersion = "010005";
        FragmentLayout activity = AppUnderTest.connect(link);

        ResetTest.confirm(ResetTest.openReset(activity));

        AppUnderTest.waitFor("the reset", () -> link.received.contains('R'), 5000);
        assertFalse(link.received.contains(';'));
    }
}
