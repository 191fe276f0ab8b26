package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** Firmware update over a classic link: a deprecated LINK is updated row by row through the native transfer. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    static File updateFile(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return new File(app.getExternalFilesDir(null), app.getString(R.string.AdaptBootloaderFolder) + "/" + name);
    }

    /** The rows of an image, as the LINK keeps them: data by row (.cyacd) or by address (.cyacd2). */
    static Map<Integer, String> rows(String name) throws Exception {
        Map<Integer, String> rows = new TreeMap<>();
        for (String line : Files.readAllLines(updateFile(name).toPath()))
            if (line.startsWith(":") && name.endsWith(".cyacd"))
                rows.put(Integer.parseInt(line.substring(3, 7), 16), line.substring(11, line.length() - 2));
            else if (line.startsWith(":"))
                rows.put(Integer.reverseBytes((int) Long.parseLong(line.substring(1, 9), 16)), line.substring(9));
        return rows;
    }

    /**
     * Waits on Info for the deprecated LINK's warning, accepts the update and waits for its end;
     * returns the progress bar of Info's update page.
     */
    static ProgressBar forcedUpdate(FragmentLayout activity, Runnable beforeAccepting) {
        AppUnderTest.waitFor("the deprecated warning", () -> AppUnderTest.dialogText().contains("( ! ) LINK VERSION DEPRECATED ( ! )"), 10000);
        ProgressBar progress = activity.findViewById(R.id.infoBootloadLayout).findViewById(R.id.prgBar);
        beforeAccepting.run();
        AppUnderTest.tapInDialog(R.id.btnAccept);
        AppUnderTest.waitFor("the end of the update", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("BOOTLOADING"), 30000);
        return progress;
    }

    @Test
    public void deprecatedLinkUpdatedToTheNewestImage() throws Exception {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        link.softwareVersion = "011300";
        FragmentLayout activity = AppUnderTest.connect(link);

        ProgressBar progress = forcedUpdate(activity, () -> {});
        assertEquals("BOOTLOADING SUCCESS", ShadowToast.getTextOfLatestToast());
        assertEquals(4, progress.getMax());
        assertEquals(4, progress.getProgress());
        assertEquals(rows("U_2_LINK_V_1.15.0.cyacd"), link.image);
    }
}
