package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** A wrong password finds no file; an image whose row the LINK refuses ends the update in failure. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRefusedRowTest {

    @Test
    public void wrongPasswordThenRefusedRow() throws Exception {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = InfoTest.openInfo(link);
        InfoTest.openManagement(activity);
        activity.findViewById(R.id.btnUpdateLink).performClick();
        AppUnderTest.idle();
        SuperUserTest.typePassword("1234");
        assertEquals("No available files for this password", ShadowToast.getTextOfLatestToast());

        // The LINK now reports a deprecated version: Info forces the update. Its third row is
        // half a row long, with a right line checksum: the LINK refuses it.
        link.softwareVersion = "011300";
        AppUnderTest.openMenu(activity, 0);
        AppUnderTest.openMenu(activity, 1);
        ProgressBar progress = FirmwareTest.forcedUpdate(activity, () -> {
            try {
                File image = FirmwareTest.updateFile("U_2_LINK_V_1.15.0.cyacd");
                List<String> lines = Files.readAllLines(image.toPath());
                String row = "0000120020" + lines.get(3).substring(11, 11 + 64);
                int sum = 0;
                for (int i = 0; i < row.length(); i += 2)
                    sum += Integer.parseInt(row.substring(i, i + 2), 16);
                lines.set(3, ":" + row + String.format("%02X", -sum & 0xFF));
                Files.write(image.toPath(), lines);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        assertEquals("BOOTLOADING FAILED", ShadowToast.getTextOfLatestToast());
        assertEquals(4, progress.getMax());
        assertEquals(2, progress.getProgress());
        assertTrue(link.image.isEmpty());
    }
}
