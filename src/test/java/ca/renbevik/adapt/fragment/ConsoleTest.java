/*
 * Opens the configuration console from LINK management on a connected BLE link. Refused codes keep
 * the flipper on page 3 with a toast. A valid day stored in shared preferences opens the console
 * on page 4, where a typed command is sent and its reply echoed. A time-change broadcast then
 * clears that validity.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** The console's code gate, then typed commands and the LINK's replies; a time change closes the day. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    @Test
    public void gateThenCommandsAndReplies() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        FragmentLayout activity = InfoTest.openInfo(link);
        InfoTest.openManagement(activity);
        ViewFlipper pages = activity.findViewById(R.id.infoViewFlipper);

        // Refused: not a number, a number that fails its check digit, and a signed one.
        for (String code : new String[]{"12a4", "1234", "-26"}) {
            // Each try starts again from the button, since a refused code leaves the management
            // page showing.
            activity.findViewById(R.id.btnConfigurationConsole).performClick();
            AppUnderTest.idle();
            SuperUserTest.typePassword(code);
            assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
            assertEquals(3, pages.getDisplayedChild());
        }

        // Behind the gate: the day's validity that an accepted code stores.
        activity.getSharedPreferences("App_Shared_Prefs_Console_Passwords", Context.MODE_PRIVATE).edit()
                .putString("PASSWORD_VALID_FOR_THE_DAY", DateFormat.format("dd-MM-yyyy", Calendar.getInstance().getTime()).toString()).commit();
        // The stored value is today's date in dd-MM-yyyy, the same form the test writes above.
        activity.findViewById(R.id.btnConfigurationConsole).performClick();
        AppUnderTest.idle();
        assertEquals(4, pages.getDisplayedChild());

        EditText command = activity.findViewById(R.id.etCommand);
        command.setText("NAME");
        command.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TextView console = activity.findViewById(R.id.tvConfigurationConsole);
        AppUnderTest.waitFor("the reply", () -> console.getText().toString().equals(">NAME\n>NAME=Standard\n>"), 5000);
        // received and receivedData are read at the same index: the entry at the last '<' carries
        // the typed text.
        assertEquals("NAME", link.receivedData.get(link.received.lastIndexOf('<')));
        assertEquals("", command.getText().toString());

        // A time change ends the day's validity: the code is asked again.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(activity.getPackageName()));
        // setPackage limits the broadcast to this app, so only its own receivers get it.
        AppUnderTest.idle();
        // Management is opened again, since the console button sits on that page.
        InfoTest.openManagement(activity);
        activity.findViewById(R.id.btnConfigurationConsole).performClick();
        AppUnderTest.idle();
        assertEquals(3, pages.getDisplayedChild());
        assertNotNull(AppUnderTest.topDialog().findViewById(R.id.etPassword));
    }
}
