/*
 * Drives the Reset screen against a BLE Link: jog motor 0 forward, confirm twice, then watch the
 * LoadToast through homing. One success is checked, then the 'F' and 'N' failure results on the
 * same screen. openReset and confirm are shared with ResetOldLinkTest.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** Reset: warning, jog, Confirm, the double check, then homing with its LoadToast. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    static final String WARNING = "Use this page to reset the starting point";

    /** Opens Reset and accepts its warning. */
    static View openReset(FragmentLayout activity) {
        AppUnderTest.openMenu(activity, 4);
        AppUnderTest.waitFor("the reset warning", () -> AppUnderTest.dialogText().contains(WARNING), 3000);
        AppUnderTest.tapInDialog(R.id.btnAction3);
        // The returned view is Confirm, the first action button of the included action bar; tests
        // click it to start the double check.
        return activity.findViewById(R.id.IncludeActionButtons).findViewById(R.id.btnAction1);
    }

    /** Confirm, then Accept in the double check. */
    static void confirm(View confirm) {
        confirm.performClick();
        AppUnderTest.idle();
        assertTrue(AppUnderTest.dialogText().contains("ARE YOU SURE YOU WANT TO RESET?"));
        AppUnderTest.tapInDialog(R.id.btnAction3);
    }

    private static TextView loadToastText(FragmentLayout activity) {
        View content = activity.findViewById(android.R.id.content);
        // Finds the toast by its text prefix among all texts under the content root, then looks up
        // the view holding that exact text; returns null when no homing text shows.
        for (String text : AppUnderTest.texts(content))
            if (text.startsWith("Homing"))
                return find(content, text);
        return null;
    }

    /**
     * Searches depth-first with children in order and returns the first TextView whose text equals
     * the given one.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void homingSucceedsOrFails() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        FragmentLayout activity = AppUnderTest.connect(link);
        View confirm = openReset(activity);

        AppUnderTest.hold(activity.findViewById(R.id.btnForward), 200);
        AppUnderTest.waitFor("the jog", () -> link.motors[0] > 0, 3000);

        confirm(confirm);
        TextView toast = loadToastText(activity);
        assertEquals("Homing...", toast.getText().toString());
        assertFalse(confirm.isEnabled());
        AppUnderTest.waitFor("the end of homing", confirm::isEnabled, 10000);
        // Two "in progress" answers, then done: the LINK is home and the toast is gone.
        assertEquals(3, Collections.frequency(link.received, ';'));
        // Success sent the Link to station 1, whose stored motor values are all zero, which undoes
        // the earlier jog.
        assertEquals(0, link.motors[0]);
        // Once the toast is dismissed, its container no longer has a parent.
        assertEquals(null, ((View) toast.getParent()).getParent());

        // Only 'S' sends the Link home, so each failure leaves it in place and re-enables Confirm
        // for the next round.
        for (char result : new char[]{'F', 'N'}) {
            link.homingResult = result;
            confirm(confirm);
            TextView failed = loadToastText(activity);
            AppUnderTest.waitFor("the end of homing", confirm::isEnabled, 10000);
            assertEquals("Homing failed.", failed.getText().toString());
        }
    }
}
