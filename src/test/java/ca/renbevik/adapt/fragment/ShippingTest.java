/*
 * Checks both shipping buttons of the management screen on a serial Link. The Link button stays
 * hidden until super-user mode is set, and then sends the command that sets shippingReady. The app
 * button deletes custom presets and logs, empties the console passwords, clears the first-boot
 * flag and finishes the activity.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import standin.Link;
import standin.Radio;

/** The LINK and the app made ready for shipping, in super-user mode only. */
@RunWith(RobolectricTestRunner.class)
public class ShippingTest {

    @Test
    public void linkThenAppReadyForShipping() throws Exception {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = InfoTest.openInfo(link);
        InfoTest.openManagement(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.btnReadyForShippingLink).getVisibility());

        Tools.setMode(Tools.E_AppMode.SUPER_USER);
        // The screen is opened again after the mode change so that the hidden button shows.
        InfoTest.openManagement(activity);
        activity.findViewById(R.id.btnReadyForShippingLink).performClick();
        AppUnderTest.waitFor("the LINK ready for shipping", () -> link.shippingReady, 5000);

        File custom = PresetBrowseTest.customFolder();
        File preset = new File(custom, "Mine.adas");
        assertTrue(preset.createNewFile());
        // The log file sits under the logs folder named by a string resource.
        File log = new File(activity.getExternalFilesDir(null), activity.getString(R.string.AdaptLogs) + "/LOG.csv");
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());
        Context app = activity.getApplicationContext();
        // A stored entry gives the emptiness check below something to clear.
        app.getSharedPreferences("App_Shared_Prefs_Console_Passwords", Context.MODE_PRIVATE).edit().putBoolean("1234", true).commit();

        activity.findViewById(R.id.btnReadyForShippingApp).performClick();
        AppUnderTest.idle();
        assertFalse(preset.exists());
        assertFalse(log.exists());
        assertTrue(app.getSharedPreferences("App_Shared_Prefs_Console_Passwords", Context.MODE_PRIVATE).getAll().isEmpty());
        // The default is true, so false proves the flag was written as false rather than merely
        // removed.
        assertFalse(app.getSharedPreferences("App_Shared_Prefs", Context.MODE_PRIVATE).getBoolean("WasAppPreviouslyBooted", true));
        assertTrue(activity.isFinishing());
    }
}
