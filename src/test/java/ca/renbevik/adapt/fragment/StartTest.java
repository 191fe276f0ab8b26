/*
 * Starts the app twice. With permissions granted it expects the paired-devices dialog, and the
 * company presets and a tutorial video in external storage. With one permission denied it expects
 * the Permissions Required dialog.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;

/** The start, with permissions granted or denied. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedStartCopiesAssetsAndShowsBluetoothList() {
        AppUnderTest.start(true);
        Application app = RuntimeEnvironment.getApplication();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppUnderTest.texts(dialog.getWindow().getDecorView()).contains("Paired LINK devices"));

        File files = app.getExternalFilesDir(null);
        String[] presets = new File(files, app.getString(R.string.AdaptPresetsFolderCompany)).list();
        // File.list gives no order, so the names are sorted before the comparison.
        Arrays.sort(presets);
        assertEquals(Arrays.asList("Lift.adas", "Ramp.adas"), Arrays.asList(presets));
        // One tutorial video is checked as a sample of the copied tree.
        assertTrue(new File(files, "LINK/Tutorials/03_edit.mp4").isFile());
    }

    @Test
    public void deniedPermissionShowsPermissionsRequired() {
        FragmentLayout activity = AppUnderTest.start(false);

        String[] permissions = AppUnderTest.PERMISSIONS;
        int[] results = new int[permissions.length];
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the second
        // permission is denied.
        results[1] = PackageManager.PERMISSION_DENIED;
        // The result is delivered by hand, with request code 101.
        activity.onRequestPermissionsResult(101, permissions, results);
        AppUnderTest.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Permissions Required", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
