/*
 * Runs the Edit screen's Delete and Delete-all buttons against a Link given two extra stations.
 * Each button opens a dialog. Cancel leaves the Link untouched, and confirming removes one
 * station, or every station after station 1. Position and count are read from Edit's bar through
 * EditTest's helpers.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** Delete the station, or all from it on, through DeleteDialog; Cancel sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class EditDeleteTest {

    @Test
    public void deleteStationAndAllFollowing() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        // The two added entries bring the Link from its default 3 stations to 5.
        link.stations.add("030000000000");
        link.stations.add("040000000000");
        FragmentLayout activity = AppUnderTest.connect(link);
        EditTest.openEdit(activity);
        // A 50 ms hold on Next steps exactly one station, from home (1) to 2. Delete is disabled
        // at home, so the test must step off it first.
        AppUnderTest.hold(EditTest.normal(activity, R.id.btnAction2), 50);
        EditTest.waitForPosition(activity, "2");

        EditTest.normal(activity, R.id.btnDelete).performClick();
        AppUnderTest.idle();
        assertTrue(AppUnderTest.dialogText().contains("The active station will be deleted!"));
        // btnAction1 is Cancel here, and the Link must not have received 'V'.
        AppUnderTest.tapInDialog(R.id.btnAction1);
        assertFalse(link.received.contains('V'));

        EditTest.normal(activity, R.id.btnDelete).performClick();
        AppUnderTest.idle();
        // btnAction2 confirms, taking the count from 5 to 4. The assertion below pins the entry
        // now at index 1, where the deleted station was.
        AppUnderTest.tapInDialog(R.id.btnAction2);
        AppUnderTest.waitFor("4 stations", () -> EditTest.text(activity, R.id.tvTitleInformativeValue).equals("4"), 5000);
        assertEquals("025800C80190", link.stations.get(1));

        // From station 2 on: "2-4" shown, the home station stays.
        EditTest.waitForPosition(activity, "1");
        // After the delete the position is back at 1, so one more short hold on Next is needed to
        // stand on station 2 again.
        AppUnderTest.hold(EditTest.normal(activity, R.id.btnAction2), 50);
        EditTest.waitForPosition(activity, "2");
        EditTest.normal(activity, R.id.btnDeleteAll).performClick();
        AppUnderTest.idle();
        // The dialog names the range it will remove: with 4 stations and position 2, that is
        // "2-4". Station 1 is kept, so the count ends at 1.
        assertTrue(AppUnderTest.dialogText().contains("All stations after station no.1 will be deleted!"));
        assertTrue(AppUnderTest.dialogText().contains("2-4"));
        AppUnderTest.tapInDialog(R.id.btnAction2);
        AppUnderTest.waitFor("1 station", () -> EditTest.text(activity, R.id.tvTitleInformativeValue).equals("1"), 5000);
        assertTrue(link.received.contains('S'));
        assertEquals(1, link.stations.size());
    }
}
