/*
 * Holds shared helpers for the Edit tests, plus a test of how stations are shown and stepped
 * through. openEdit opens Edit from the left menu, accepts the warning and waits for the values to
 * leave "N/A". text, normal, addMove and waitForPosition read or find views scoped to Edit's bar
 * or to one child of its ViewFlipper. The test checks the default three stations, which buttons
 * are enabled at the ends of the list, and the flag icon.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** Edit opens behind its warning and shows the LINK's stations; previous and next station. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /** Opens Edit, accepts its warning and waits for the total and the position. */
    static void openEdit(FragmentLayout activity) {
        // Menu item 2 is Edit. Both the total and the position must leave "N/A" before callers
        // read them.
        AppUnderTest.openMenu(activity, 2);
        AppUnderTest.waitFor("the edit warning", () -> AppUnderTest.dialogText().contains("( ! ) ADVANCED USER ONLY ( ! )"), 3000);
        AppUnderTest.tapInDialog(R.id.btnAccept);
        AppUnderTest.waitFor("the stations", () -> !text(activity, R.id.tvTitleInformativeValue).equals("N/A")
                && !text(activity, R.id.tvPosition).equals("N/A"), 5000);
    }

    static String text(FragmentLayout activity, int id) {
        // Looks up the id inside editWindowBar, so a view with the same id elsewhere in the layout
        // is not picked up.
        return ((TextView) activity.findViewById(R.id.editWindowBar).findViewById(id)).getText().toString();
    }

    /** A button of the normal view (the flipper's first child). */
    static View normal(FragmentLayout activity, int id) {
        // The normal view and the add/move view both hold btnAction1 and btnAction2, so the lookup
        // is scoped to the flipper's child; activity.findViewById alone could return the other
        // view's button.
        return ((android.widget.ViewFlipper) activity.findViewById(R.id.editViewFlipper)).getChildAt(0).findViewById(id);
    }

    /** A button of the add / move view (the flipper's second child). */
    static View addMove(FragmentLayout activity, int id) {
        return ((android.widget.ViewFlipper) activity.findViewById(R.id.editViewFlipper)).getChildAt(1).findViewById(id);
    }

    static void waitForPosition(FragmentLayout activity, String position) {
        AppUnderTest.waitFor("position " + position, () -> text(activity, R.id.tvPosition).equals(position), 5000);
    }

    /**
     * Compares icons by the resource id that Robolectric records for the drawable.
     */
    private static int flag(FragmentLayout activity) {
        ImageView flag = activity.findViewById(R.id.editWindowBar).findViewById(R.id.ivFlag);
        return shadowOf(flag.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stationsShownAndSteppedThrough() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = AppUnderTest.connect(link);
        openEdit(activity);

        // The default Link has 3 stations and Edit opens at station 1, which uses the home icon.
        assertEquals("3", text(activity, R.id.tvTitleInformativeValue));
        assertEquals("1", text(activity, R.id.tvPosition));
        assertEquals(R.drawable.edit_home_station_icon, flag(activity));
        // At home: no previous station and nothing to delete.
        assertTrue(normal(activity, R.id.btnAdd).isEnabled());
        assertTrue(normal(activity, R.id.btnMove).isEnabled());
        // At station 1 both Delete and Previous (btnAction1) are disabled.
        assertFalse(normal(activity, R.id.btnDelete).isEnabled());
        assertFalse(normal(activity, R.id.btnAction1).isEnabled());
        assertTrue(normal(activity, R.id.btnAction2).isEnabled());

        // Holding Next runs to the last station, where Next turns off.
        AppUnderTest.hold(normal(activity, R.id.btnAction2), 600);
        // A 600 ms hold on Next reaches station 3. The Link's own position must follow, and at the
        // last station Next is disabled while Delete is enabled.
        waitForPosition(activity, "3");
        assertEquals(3, link.position);
        assertFalse(normal(activity, R.id.btnAction2).isEnabled());
        assertTrue(normal(activity, R.id.btnDelete).isEnabled());
        assertEquals(R.drawable.edit_active_station_flag_icon, flag(activity));

        // A 50 ms hold on Previous steps back exactly one station, to 2, which turns Next on
        // again.
        AppUnderTest.hold(normal(activity, R.id.btnAction1), 50);
        waitForPosition(activity, "2");
        assertTrue(normal(activity, R.id.btnAction2).isEnabled());
    }
}
