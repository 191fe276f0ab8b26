/*
 * Covers Edit's super-user bar. Super-user mode is set before Edit opens so that the bar is
 * visible. The test then runs the blank-point flow through its start and end steps until the Link
 * reports both. Two length toggles each set the Link's preset length.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import standin.Link;
import standin.Radio;

/** The super-user bar of Edit: blank points and the preset length. */
@RunWith(RobolectricTestRunner.class)
public class EditSuperUserTest {

    @Test
    public void blankPointsAndPresetLength() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = AppUnderTest.connect(link);
        // The mode has to be set before openEdit; the bar's visibility is checked right after Edit
        // opens.
        Tools.setMode(Tools.E_AppMode.SUPER_USER);
        EditTest.openEdit(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewSuperUserBar).getVisibility());

        // Add entered and left: Blank point's Cancel then only returns.
        EditTest.normal(activity, R.id.btnAdd).performClick();
        AppUnderTest.waitFor("the add warning", () -> AppUnderTest.dialogText().contains("This action will add a new station"), 3000);
        // After the add warning, Blank point is tapped and then btnAction1 of the add/move view.
        // The title returns to EDIT and no dialog text remains, so this Cancel only returns,
        // without a confirmation.
        AppUnderTest.tapInDialog(R.id.btnAction1);
        activity.findViewById(R.id.btnBlankPoint).performClick();
        AppUnderTest.idle();
        EditTest.addMove(activity, R.id.btnAction1).performClick();
        AppUnderTest.idle();
        assertEquals("EDIT", EditTest.text(activity, R.id.tvTitle));
        assertEquals("", AppUnderTest.dialogText());

        activity.findViewById(R.id.btnBlankPoint).performClick();
        AppUnderTest.idle();
        // A second Blank point starts the flow; btnAction2 moves from "start" to "end", and a
        // second btnAction2 finishes it. The Link's two flags and the EDIT title show it ended.
        assertEquals("Blank point start", EditTest.text(activity, R.id.tvTitle));
        EditTest.addMove(activity, R.id.btnAction2).performClick();
        AppUnderTest.idle();
        assertEquals("Blank point end", EditTest.text(activity, R.id.tvTitle));
        EditTest.addMove(activity, R.id.btnAction2).performClick();
        AppUnderTest.waitFor("both blank points", () -> link.blankPointStarted && link.blankPointEnded, 5000);
        assertEquals("EDIT", EditTest.text(activity, R.id.tvTitle));

        // Toggle 9 and then toggle 7 each change link.presetLength. Both digits must appear in the
        // data the Link received.
        activity.findViewById(R.id.toggleBtn9).performClick();
        AppUnderTest.waitFor("length 9", () -> link.presetLength == 9, 5000);
        activity.findViewById(R.id.toggleBtn7).performClick();
        AppUnderTest.waitFor("length 7", () -> link.presetLength == 7, 5000);
        assertTrue(link.receivedData.contains("9") && link.receivedData.contains("7"));
    }
}
