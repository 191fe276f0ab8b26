/*
 * Loads the Ramp preset onto a BLE Link through the download screen: first declined, then with
 * homing forced to fail, then with homing succeeding. Afterwards the Link's stations and name must
 * match the preset, and the main screen's preset button must name it.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Components.DownloadActivity;
import standin.Link;
import standin.Radio;

/** A preset loaded onto the LINK: homing, then its frames, then its name shown. */
@RunWith(RobolectricTestRunner.class)
public class PresetLoadTest {

    /**
     * Tapping a row starts the download screen by intent; Robolectric records that intent, and the
     * screen is built from it here.
     */
    private static DownloadActivity open(ListView list, String preset) {
        AppUnderTest.tapRow(list, preset);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    @Test
    public void declineFailedHomingThenLoad() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        FragmentLayout activity = AppUnderTest.connect(link);
        ListView list = PresetBrowseTest.openPresets(activity);

        DownloadActivity download = open(list, "Ramp.adas");
        assertTrue(AppUnderTest.texts(download.findViewById(R.id.tvMainText)).get(0).startsWith("You are about to load preset: Ramp"));
        download.findViewById(R.id.btnDecline).performClick();
        assertTrue(download.isFinishing());

        // With 'F' the Link's homing query answers failed after its in-progress answers, so the
        // load must stop before any 'Z' upload frame.
        link.homingResult = 'F';
        download = open(list, "Ramp.adas");
        View load = download.findViewById(R.id.btnAccept);
        load.performClick();
        AppUnderTest.idle();
        android.view.ViewGroup content = download.findViewById(android.R.id.content);
        // The LoadToast is read as the third child of the second view under the content root, so
        // this position must hold.
        android.widget.TextView toast = (android.widget.TextView) ((android.view.ViewGroup) content.getChildAt(1)).getChildAt(2);
        assertEquals("Homing...", toast.getText().toString());
        AppUnderTest.waitFor("the homing failure", load::isEnabled, 10000);
        assertEquals("Homing failed.", toast.getText().toString());
        assertFalse(link.received.contains('Z'));

        link.homingResult = 'S';
        load.performClick();
        DownloadActivity loading = download;
        AppUnderTest.waitFor("the end of the load", loading::isFinishing, 15000);
        ProgressBar progress = download.findViewById(R.id.sendProgressBar);
        // Four frames are sent, matching the four stations the Link holds afterwards, and the bar
        // ends full.
        assertEquals(4, progress.getMax());
        assertEquals(4, progress.getProgress());
        assertEquals("Ramp", link.presetName);
        assertEquals(List.of("000000000000", "012C006400C8", "025800C80190", "02BC012C0064"), link.stations);
        AppUnderTest.waitFor("the preset shown", () -> AppUnderTest.presetButtonText(activity).equals("Running: Ramp"), 5000);
    }
}
