/*
 * Runs the action bar's three routes on a connected BLE link in one test. The preset button opens
 * InfoFragment, LINK info shows the Folio warning and then a store intent, and Try reconnect drops
 * the link and restarts the app. The restart ends in a process exit, which NoExit turns into a
 * SecurityException so the test can check what happened before it.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import standin.Link;
import standin.Radio;

/** The preset button, LINK info (Folio) and Try reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

    /** Turns the app's process exit into an exception, so the test run goes on. */
    private static class NoExit extends SecurityManager {
        /**
         * The status goes into the message so the test can check that the app asked for exit 0.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        /**
         * Both checkPermission overloads allow everything, so installing this manager blocks
         * nothing but the exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }

    @Test
    public void presetButtonLinkInfoAndTryReconnect() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        FragmentLayout activity = AppUnderTest.connect(link);

        activity.findViewById(R.id.btnPresetGoInfo).performClick();
        AppUnderTest.idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.details) instanceof InfoFragment);

        // LINK info: the Folio warning, then the Folio app's store page, as it is not installed.
        shadowOf(activity).clickMenuItem(R.id.menuLinkInfo);
        AppUnderTest.idle();
        assertTrue(AppUnderTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("( ! ) ADAPT FOLIO WARNING ( ! )"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        AppUnderTest.idle();
        Intent folio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=ca.renbevik.adaptfolio", folio.getDataString());

        // Try reconnect: the link is let go and the app restarts in a new task.
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu goes through onMenuOpened first, as the options panel would, before the item is
        // run.
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        System.setSecurityManager(new NoExit());
        try {
            menu.performIdentifierAction(R.id.menuTryReconnect, 0);
            fail("the app did not restart");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so that later tests run without it, whether or not the exit
            // happened.
            System.setSecurityManager(null);
        }
        // The link has already been let go by the time the exit is reached.
        assertFalse(Tools.bluetoothLink.bluetoothConnection.isConnected);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentLayout.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
