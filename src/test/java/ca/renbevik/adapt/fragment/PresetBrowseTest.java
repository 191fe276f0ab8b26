/*
 * Walks the preset browser: the company tab lists two presets, and the custom tab shows NO ITEMS
 * while empty and later lists folders before files. Its helpers are shared with other tests, which
 * use them to open the presets and to find the custom folder.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Checkable;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;

/** Company and custom presets, folders first, Up, and "NO ITEMS". */
@RunWith(RobolectricTestRunner.class)
public class PresetBrowseTest {

    /** Opens Presets and accepts its warning. */
    static ListView openPresets(FragmentLayout activity) {
        // Index 5 of the menu leads to Presets; the warning must be accepted before the list is
        // read.
        AppUnderTest.openMenu(activity, 5);
        AppUnderTest.waitFor("the presets warning", () -> AppUnderTest.dialogText().contains("( ! ) BEFORE LOADING PRESETS ( ! )"), 3000);
        AppUnderTest.tapInDialog(R.id.btnAccept);
        return activity.findViewById(R.id.listFiles);
    }

    /** Opens Presets, accepts its warning and shows the custom tab. */
    static ListView openCustomPresets(FragmentLayout activity) {
        ListView list = openPresets(activity);
        activity.findViewById(R.id.viewBtnCustomPresets).performClick();
        AppUnderTest.idle();
        return list;
    }

    static File customFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // The custom folder sits in the app's external files directory, under the name from the
        // string resource; mkdirs leaves an existing folder alone, so repeated calls are harmless.
        File custom = new File(app.getExternalFilesDir(null), app.getString(R.string.AdaptPresetsFolderCustom));
        custom.mkdirs();
        return custom;
    }

    @Test
    public void browseCompanyAndCustomPresets() throws Exception {
        FragmentLayout activity = AppUnderTest.openWithoutDevice();
        ListView list = openPresets(activity);
        Checkable company = activity.findViewById(R.id.viewBtnCompanyPresets);
        Checkable custom = activity.findViewById(R.id.viewBtnCustomPresets);

        assertTrue(company.isChecked());
        // The company tab is checked by default and lists exactly these two presets, in this
        // order.
        assertEquals(List.of("Lift.adas", "Ramp.adas"), AppUnderTest.rowTexts(list));

        activity.findViewById(R.id.viewBtnCustomPresets).performClick();
        AppUnderTest.idle();
        assertTrue(custom.isChecked());
        assertFalse(company.isChecked());
        assertEquals(List.of("NO ITEMS"), AppUnderTest.rowTexts(list));

        File folder = customFolder();
        new File(folder, "Trips").mkdirs();
        Files.write(new File(folder, "Trips/Inner.adas").toPath(), "A07000000000000000000".getBytes());
        Files.write(new File(folder, "Mine.adas").toPath(), "A07000000000000000000".getBytes());
        // The test expects this name to be left out of the listing below, along with notes.txt,
        // which lacks the .adas extension.
        Files.write(new File(folder, "Name far too long.adas").toPath(), "A07000000000000000000".getBytes());
        Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes());
        // Switching to the company tab and back makes the custom tab read the folder again and
        // pick up the files written above.
        activity.findViewById(R.id.viewBtnCompanyPresets).performClick();
        activity.findViewById(R.id.viewBtnCustomPresets).performClick();
        AppUnderTest.idle();
        assertEquals(List.of("Trips", "Mine.adas"), AppUnderTest.rowTexts(list));

        AppUnderTest.tapRow(list, "Trips");
        // Inside a folder an Up row comes first, and tapping it returns to the parent listing.
        assertEquals(List.of("Up", "Inner.adas"), AppUnderTest.rowTexts(list));
        AppUnderTest.tapRow(list, "Up");
        assertEquals(List.of("Trips", "Mine.adas"), AppUnderTest.rowTexts(list));
    }
}
