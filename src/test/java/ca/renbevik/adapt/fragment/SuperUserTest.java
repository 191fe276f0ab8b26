/*
 * Taps the super-user icon on the technical view of menu entry 1 three times. A wrong password
 * shows a toast, a blank one is refused with no toast, and with super user already set the tap
 * leaves that mode without showing the password field.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

/** The super-user icon asks a password, refuses a wrong one, and leaves super user without one. */
@RunWith(RobolectricTestRunner.class)
public class SuperUserTest {

    /** Types text in the password dialog on top and taps OK. */
    static void typePassword(String text) {
        ((EditText) AppUnderTest.topDialog().findViewById(R.id.etPassword)).setText(text);
        // Must run while the password dialog is on top, right after the icon tap and idle.
        AppUnderTest.tapInDialog(R.id.password_required_dialog_btnOK);
    }

    @Test
    public void wrongAndEmptyPasswordsRefusedLeavingNeedsNone() {
        FragmentLayout activity = AppUnderTest.openWithoutDevice();
        AppUnderTest.openMenu(activity, 1);

        activity.findViewById(R.id.technicalView).findViewById(R.id.ivIcon).performClick();
        AppUnderTest.idle();
        typePassword("wrong");
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertFalse(Tools.isSuperUser());

        // Clearing the recorded toasts lets the next check prove that no toast appeared at all.
        ShadowToast.reset();
        activity.findViewById(R.id.technicalView).findViewById(R.id.ivIcon).performClick();
        AppUnderTest.idle();
        typePassword("  ");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(Tools.isSuperUser());

        Tools.setMode(Tools.E_AppMode.SUPER_USER);
        activity.findViewById(R.id.technicalView).findViewById(R.id.ivIcon).performClick();
        AppUnderTest.idle();
        assertFalse(Tools.isSuperUser());
        // Either no dialog is on top, or the one on top has no password field.
        assertTrue(AppUnderTest.topDialog() == null || AppUnderTest.topDialog().findViewById(R.id.etPassword) == null);
    }
}
