/*
 * Saves the Link's station sequence as a custom preset file through Edit's Save dialog. Names the
 * dialog refuses leave the Link untouched, and an accepted name writes the file, renames the
 * Link's running preset and starts a mail chooser. A file written beforehand under the custom
 * folder makes the duplicate-name case fail.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** The LINK's sequence saved as a custom preset; bad names refused; mailed on request. */
@RunWith(RobolectricTestRunner.class)
public class EditSaveTest {

    /**
     * Fills the name field of the dialog on top and taps its Save. After a refused name the dialog
     * stays up, so the loop reuses it.
     */
    private static void save(String name) {
        ((EditText) AppUnderTest.topDialog().findViewById(R.id.nameEditText)).setText(name);
        AppUnderTest.tapInDialog(R.id.btnSave);
    }

    @Test
    public void sequenceSavedAsCustomPreset() throws Exception {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = AppUnderTest.connect(link);
        Application app = RuntimeEnvironment.getApplication();
        // The custom-presets folder lives under the app's external files directory; it is created
        // here so that "Taken.adas" can exist before Edit opens.
        File custom = new File(app.getExternalFilesDir(null), app.getString(R.string.AdaptPresetsFolderCustom));
        custom.mkdirs();
        Files.write(new File(custom, "Taken.adas").toPath(), "A07000000".getBytes());
        EditTest.openEdit(activity);

        EditTest.normal(activity, R.id.btnSave).performClick();
        AppUnderTest.idle();
        // Each pair is a name and the start of the toast expected for it: an empty name, a name
        // over the allowed form, a non-ASCII character, and the name of the file written above.
        String[][] refused = {{"", "Enter a name"}, {"Sixteen chars!!!", "Filename must"}, {"Caf\u00e9", "Filename must"},
                {"Taken", "File already exists!"}};
        for (String[] name : refused) {
            save(name[0]);
            assertTrue(name[0], ShadowToast.getTextOfLatestToast().startsWith(name[1]));
        }
        // None of the refused names sent 'Y' to the Link.
        assertFalse(link.received.contains('Y'));

        // Ticking Send by email before saving makes the save also start the mail chooser checked
        // at the end.
        AppUnderTest.topDialog().findViewById(R.id.cbSendByEmail).performClick();
        save("Mine");
        File saved = new File(custom, "Mine.adas");
        AppUnderTest.waitFor("the preset file", () -> saved.length() > 0, 10000);
        // The file holds the Link's preset header followed by every station string joined with no
        // separator, read back as US-ASCII.
        assertEquals(link.presetHeader + String.join("", link.stations), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII));
        AppUnderTest.waitFor("the LINK's new name", () -> AppUnderTest.presetButtonText(activity).equals("Running: Mine"), 5000);
        assertEquals("Mine", link.presetName);

        // The started activity is a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file
        // through the app's FileProvider authority.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ca.renbevik.adapt.fileprovider", attachment.getAuthority());
        assertTrue(attachment.getPath().endsWith("Mine.adas"));
    }
}
