package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import standin.Link;
import standin.Radio;

/** Over a classic link: Get logs receives the LINK's records, writes them as CSV under the logs folder and offers them by mail. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Taps Get logs on LINK management and returns the CSV that the mail carries. One a class:
     * the FileProvider keeps the first folder that it was asked about for the process.
     */
    static String getLogs(Link link) throws Exception {
        FragmentLayout activity = InfoTest.openInfo(link);
        InfoTest.openManagement(activity);
        activity.findViewById(R.id.btnGetLogs).performClick();
        AppUnderTest.idle();
        AppUnderTest.waitFor("the logs", () -> "All logs received.".equals(ShadowToast.getTextOfLatestToast()), 15000);

        Application app = RuntimeEnvironment.getApplication();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ca.renbevik.adapt.fileprovider", attachment.getAuthority());
        File[] files = new File(app.getExternalFilesDir(null), app.getString(R.string.AdaptLogs)).listFiles();
        assertEquals(1, files.length);
        assertTrue(attachment.getPath().endsWith("/" + files[0].getName()));
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void serialHeaderAndEightyRecords() throws Exception {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        assertEquals("Link Version :1.14.0\nCycles :1234 cycles\nActual Day :42\nTravel% :80\nTilt% :75\nPivot% :90\n"
                + "Maintenance Counter :300\nMaintenance Reset Count :1\nLOG_TYPE;DATA;DAY\nPRESET LOADED;Standard;40\n"
                + "MOTOR OVERLOAD;TILT,Out,PWM:+50,SPEED:-120,STATION:3,CURRENT:0;41\nPOWER LOSS;;42", getLogs(link));

        // A transfer that fails with the LINK out of reach: polling comes back with the LINK.
        link.reachable = false;
        Tools.AppMainActivity.findViewById(R.id.btnGetLogs).performClick();
        AppUnderTest.idle();
        AppUnderTest.waitFor("the failure", () -> Tools.AppMainActivity.getFragmentManager().findFragmentByTag("dialog") == null, 5000);
        link.reachable = true;
        int before = link.received.size();
        AppUnderTest.waitFor("a mode poll", () -> link.received.subList(before, link.received.size()).contains('>'), 5000);
    }
}
