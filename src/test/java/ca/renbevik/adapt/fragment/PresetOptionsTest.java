/*
 * Exercises the long-press menu of a custom preset. Open starts the download screen with the
 * file's path as its data, Rename changes the file name, Edit shows the advanced editor fragment
 * and Delete removes the file. The helpers write the preset before opening the custom tab, so the
 * first listing reads it.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Components.DownloadActivity;

/** A file's options on a long press: Open, Rename, Delete, Edit. */
@RunWith(RobolectricTestRunner.class)
public class PresetOptionsTest {

    /** Long-presses the file and picks the option. */
    static void option(ListView list, String file, int option) {
        AppUnderTest.longPressRow(list, file);
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Every long press must offer these four options in this order, because the index passed
        // in relies on it: 0 Open, 1 Rename, 2 Delete, 3 Edit.
        assertEquals(List.of("Open", "Rename", "Delete", "Edit"), Arrays.asList(shadowOf(options).getItems()).stream().map(Object::toString).toList());
        shadowOf(options).clickOnItem(option);
        AppUnderTest.idle();
    }

    /** Opens the custom presets, with one preset "Mine" in them. */
    static ListView customPresets(FragmentLayout activity) throws Exception {
        // Written before the tab opens, so the first listing already contains it.
        Files.write(new File(PresetBrowseTest.customFolder(), "Mine.adas").toPath(), "A07000000000000000000012C006400C8".getBytes());
        return PresetBrowseTest.openCustomPresets(activity);
    }

    @Test
    public void openRenameDeleteAndEdit() throws Exception {
        FragmentLayout activity = AppUnderTest.openWithoutDevice();
        ListView list = customPresets(activity);
        File folder = PresetBrowseTest.customFolder();

        option(list, "Mine.adas", 0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(folder, "Mine.adas").getPath(), open.getData().getPath());

        option(list, "Mine.adas", 1);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Yours");
        // The rename dialog's view is its text field; the name is typed without the extension, and
        // the listing shows .adas added back.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUnderTest.idle();
        assertEquals(List.of("Yours.adas"), AppUnderTest.rowTexts(list));

        option(list, "Yours.adas", 3);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.details) instanceof AdvancedEditFragment);

        // Edit replaced the browser with the editor, so the presets are opened again and the list
        // view is fetched anew before deleting.
        list = PresetBrowseTest.openCustomPresets(activity);
        option(list, "Yours.adas", 2);
        AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUnderTest.idle();
        assertFalse(new File(folder, "Yours.adas").exists());
        // With its only file gone, the folder lists NO ITEMS again.
        assertEquals(List.of("NO ITEMS"), AppUnderTest.rowTexts(list));
    }
}
