/*
 * Holds the D pendant button on a serial Link for 600 ms and checks the commands the Link recorded
 * after the connection: repeated 'D' jogs ending in one 'G'.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** A pendant button repeats its command while held; the release sends Cancel. */
@RunWith(RobolectricTestRunner.class)
public class PendantTest {

    @Test
    public void heldButtonRepeatsThenCancels() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = AppUnderTest.connect(link);
        int start = link.received.size();

        AppUnderTest.hold(activity.findViewById(R.id.outButtonD), 600);
        AppUnderTest.waitFor("the cancel", () -> link.received.contains('G'), 3000);

        List<Character> sent = new ArrayList<>(link.received.subList(start, link.received.size()));
        // The '>' mode polls arrive between the jog commands, so they are dropped before the order
        // is checked.
        sent.removeIf(c -> c == '>');
        assertTrue(sent.toString(), sent.size() >= 3);
        assertEquals(Character.valueOf('G'), sent.get(sent.size() - 1));
        sent.remove(sent.size() - 1);
        assertTrue(sent.stream().allMatch(c -> c == 'D'));
        // Each 'D' raises motor 0 by JOG_STEP (0x10) from 0, so three Ds leave 0x30.
        assertEquals(sent.size() * Link.JOG_STEP, link.motors[0]);
    }
}
