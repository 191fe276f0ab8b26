/*
 * Tests the diagnostic page of LINK management on a connected serial link. It checks that polled
 * values are decoded into labelled lines, that the travel encoder follows a held Forward button,
 * and that polling stops once the page is quit. Polls are counted as the '6' entries the link
 * received.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** LINK management's diagnostic page: polled, decoded, jogged, and stopped on leaving. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {

    @Test
    public void diagnosticPolledDecodedAndJogged() throws Exception {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = InfoTest.openInfo(link);
        InfoTest.openManagement(activity);
        activity.findViewById(R.id.btnDiagnostic).performClick();
        AppUnderTest.idle();
        assertEquals("DIAGNOSTIC", ((TextView) activity.findViewById(R.id.barView).findViewById(R.id.tvTitle)).getText().toString());

        TextView raw = activity.findViewById(R.id.tvRawData);
        // Only the start and the end of the text are fixed here; the encoder lines between them
        // change with the motors.
        AppUnderTest.waitFor("the diagnostic data", () -> raw.getText().toString().startsWith("Motor Current: 2.500000\nCar Battery Voltage: 24.600000\n"), 5000);
        assertTrue(raw.getText().toString().endsWith("\nPivot Encoder: 0\n9V Battery Voltage: 9.200000\nActual Day: 42\nLast Calculation r: 3\n"
                + "Last Calculation k Travel: 100\nLast Calculation k Tilt: 101\nLast Calculation k Pivot: 102\nMaintenance Counter: 300\nMaintenance Reset Count: 1"));

        AppUnderTest.hold(activity.findViewById(R.id.btnForward), 400);
        AppUnderTest.waitFor("the travel encoder", () -> raw.getText().toString().contains("Travel Encoder: " + link.motors[0] + "\n") && link.motors[0] > 0, 5000);

        // At least four polls are seen first, so the count taken after Quit starts from a running
        // poller.
        AppUnderTest.waitFor("the polling", () -> Collections.frequency(link.received, '6') >= 4, 5000);
        activity.findViewById(R.id.infoDiagnostic).findViewById(R.id.btnQuit).performClick();
        // Looper idling plus a real sleep lets any poll already under way finish before the count
        // is taken.
        AppUnderTest.idle(1000);
        Thread.sleep(300);
        int polls = Collections.frequency(link.received, '6');
        AppUnderTest.idle(2000);
        Thread.sleep(300);
        // The same count after two more seconds shows that no poll was sent once the page was
        // left.
        assertEquals(polls, Collections.frequency(link.received, '6'));
    }
}
