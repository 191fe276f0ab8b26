/*
 * Drives the Edit screen through an Add and a Move against a Link made by Radio.serial, which
 * starts with three stations. Each step opens its warning dialog and jogs a motor by holding a
 * button. The test then checks the Link's station list against the motor values read back through
 * motors. Add runs twice: the first run is saved, and the second is cancelled through its
 * confirmation dialog. Move then edits station 2 in place, and the station count stays at four.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** Add a station; move one. */
@RunWith(RobolectricTestRunner.class)
public class EditAddMoveTest {

    /**
     * The waits match on these fragments, so any change to the app's warning wording breaks the
     * waits that use them.
     */
    private static final String ADD_WARNING = "This action will add a new station";
    private static final String MOVE_WARNING = "Use this step to adjust the location of the active station.";

    /**
     * Packs the Link's first three motor values as four-digit uppercase hex each, the same
     * 12-character form as entries in link.stations. For example, motors {1, 2, 3} gives
     * "000100020003".
     */
    private static String motors(Link link) {
        return String.format("%04X%04X%04X", link.motors[0], link.motors[1], link.motors[2]);
    }

    @Test
    public void addAndMoveStations() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = AppUnderTest.connect(link);
        EditTest.openEdit(activity);

        // Add: its warning, its tutorial, a jog, Save.
        EditTest.normal(activity, R.id.btnAdd).performClick();
        AppUnderTest.waitFor("the add warning", () -> AppUnderTest.dialogText().contains(ADD_WARNING), 3000);
        // In the add warning, btnAction2 opens the tutorial video, which is checked by its path
        // before btnExit closes it; btnAction3 then goes on into the add/move view.
        AppUnderTest.tapInDialog(R.id.btnAction2);
        VideoView video = AppUnderTest.topDialog().findViewById(R.id.videoView1);
        assertTrue(shadowOf(video).getVideoPath().endsWith("04_add.mp4"));
        AppUnderTest.tapInDialog(R.id.btnExit);
        AppUnderTest.tapInDialog(R.id.btnAction3);
        // A 200 ms hold on Forward jogs the first motor. The wait below ends as soon as motors[0]
        // has moved, so the snapshot taken next holds the jogged position.
        AppUnderTest.hold(EditTest.addMove(activity, R.id.btnForward), 200);
        AppUnderTest.waitFor("the jog", () -> link.motors[0] > 0, 3000);
        String added = motors(link);
        EditTest.addMove(activity, R.id.btnAction2).performClick();
        // The count goes from the default 3 to 4, and the app then shows the new station as
        // position 2.
        AppUnderTest.waitFor("4 stations", () -> EditTest.text(activity, R.id.tvTitleInformativeValue).equals("4"), 5000);
        EditTest.waitForPosition(activity, "2");
        // Index 1 of link.stations is station 2, so the saved station carries exactly the motor
        // values captured after the jog.
        assertEquals(added, link.stations.get(1));

        // Cancel asks first; confirming it leaves without a station.
        EditTest.normal(activity, R.id.btnAdd).performClick();
        AppUnderTest.waitFor("the add warning", () -> AppUnderTest.dialogText().contains(ADD_WARNING), 3000);
        AppUnderTest.tapInDialog(R.id.btnAction3);
        EditTest.addMove(activity, R.id.btnAction1).performClick();
        AppUnderTest.idle();
        // Cancel in the add view asks first; btnAction1 in that dialog confirms leaving, and the
        // title returns to EDIT.
        assertTrue(AppUnderTest.dialogText().contains("Press Cancel to leave ADD."));
        AppUnderTest.tapInDialog(R.id.btnAction1);
        assertEquals("EDIT", EditTest.text(activity, R.id.tvTitle));
        // 'T' reached the Link exactly once, from the first Add, and the count stays 4, so the
        // cancelled Add changed nothing on the Link.
        assertEquals(1, java.util.Collections.frequency(link.received, 'T'));
        assertEquals(4, link.stations.size());

        // Move station 2: its warning, a jog, Cancel, then Save in the double check.
        EditTest.normal(activity, R.id.btnMove).performClick();
        AppUnderTest.waitFor("the move warning", () -> AppUnderTest.dialogText().contains(MOVE_WARNING), 3000);
        AppUnderTest.tapInDialog(R.id.btnAction3);
        // This time Up is held, and the wait is on motors[1], the second motor.
        AppUnderTest.hold(EditTest.addMove(activity, R.id.btnUp), 200);
        AppUnderTest.waitFor("the jog", () -> link.motors[1] > 0, 3000);
        String moved = motors(link);
        EditTest.addMove(activity, R.id.btnAction1).performClick();
        AppUnderTest.idle();
        assertTrue(AppUnderTest.dialogText().contains("Press Cancel to leave MOVE."));
        // In the double check after Cancel, btnAction3 is Save. The test then waits for 'U' and
        // for station 2 to equal the jogged motors, while the count stays 4.
        AppUnderTest.tapInDialog(R.id.btnAction3);
        AppUnderTest.waitFor("the move", () -> link.received.contains('U'), 5000);
        AppUnderTest.waitFor("the moved station", () -> moved.equals(link.stations.get(1)), 5000);
        assertEquals(4, link.stations.size());
    }
}
