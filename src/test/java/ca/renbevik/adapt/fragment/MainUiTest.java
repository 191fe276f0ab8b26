/*
 * Runs the main screen with no device: the start dialog and the logo long press, the left menu,
 * the back key, and Bluetooth state broadcasts. The details helper reads the fragment in
 * R.id.details, and each test checks that fragment's class or the texts on screen after the looper
 * idles.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.app.Fragment;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.R;

/** The main UI opened with no device; the left menu and the back key; Bluetooth off/on. */
@RunWith(RobolectricTestRunner.class)
public class MainUiTest {

    /**
     * Makes sure the dialog shown last is closed, so each test starts on the main screen.
     */
    private static FragmentLayout openWithoutDevice() {
        FragmentLayout activity = AppUnderTest.openWithoutDevice();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * The fragment currently placed in the details container; the menu and back-key checks compare
     * its class.
     */
    private static Fragment details(FragmentLayout activity) {
        return activity.getFragmentManager().findFragmentById(R.id.details);
    }

    @Test
    public void logoLongPressOpensPendant() {
        FragmentLayout activity = AppUnderTest.start(true);
        // A long press on the logo in the start dialog closes that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgLogo).performLongClick();
        AppUnderTest.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The start commands' second without polling holds no thread: it passes on the looper.
        assertTrue(CommunicationsManager.noPolling);
        AppUnderTest.idle(1000);
        assertFalse(CommunicationsManager.noPolling);

        // Child 1 of homeViewFlipper is shown, the details pane holds BasicFragment, and the
        // titles include "Presets".
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.homeViewFlipper)).getDisplayedChild());
        assertTrue(details(activity) instanceof BasicFragment);
        assertTrue(AppUnderTest.texts(activity.findViewById(R.id.titles)).contains("Presets"));
    }

    @Test
    public void leftMenuOpensEachScreenAndBackReturnsToPendant() {
        FragmentLayout activity = openWithoutDevice();
        ListView menu = activity.findViewById(android.R.id.list);
        // The classes follow the left menu's item order, 0 to 5.
        Class<?>[] screens = {BasicFragment.class, InfoFragment.class, EditFragment.class, BypassFragment.class,
                ResetFragment.class, PresetFragment.class};

        // The loop clicks from the last item to the first, so each click puts a fragment of a
        // different class in place than the one before.
        for (int i = screens.length - 1; i >= 0; i--) {
            menu.performItemClick(menu.getChildAt(i), i, i);
            AppUnderTest.idle();
            assertEquals(screens[i], details(activity).getClass());
        }

        // Opening Info (item 1) and pressing back must return the details pane to BasicFragment.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        AppUnderTest.idle();
        activity.onBackPressed();
        AppUnderTest.idle();
        assertTrue(details(activity) instanceof BasicFragment);
    }

    @Test
    public void bluetoothOffAndOnShownInPresetButton() {
        FragmentLayout activity = AppUnderTest.start(true);
        Application app = RuntimeEnvironment.getApplication();

        // A state-change broadcast with STATE_OFF or STATE_ON is shown in the preset button as
        // "Running: Bluetooth off" or "Running: Bluetooth on".
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppUnderTest.idle();
        assertEquals("Running: Bluetooth off", AppUnderTest.presetButtonText(activity));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppUnderTest.idle();
        assertEquals("Running: Bluetooth on", AppUnderTest.presetButtonText(activity));
    }
}
