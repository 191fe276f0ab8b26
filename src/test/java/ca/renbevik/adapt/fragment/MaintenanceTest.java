/*
 * Drives the management screen of a BLE Link: a tap on sync must set the Link's motorsSynced flag,
 * and a tap on reset maintenance must end in the confirmation toast with the Link's counter
 * cleared.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** LINK management's sync motors and reset maintenance. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Test
    public void syncMotorsAndResetMaintenance() {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        FragmentLayout activity = InfoTest.openInfo(link);
        InfoTest.openManagement(activity);

        activity.findViewById(R.id.btnSyncMotors).performClick();
        AppUnderTest.waitFor("the sync", () -> link.motorsSynced, 5000);

        activity.findViewById(R.id.btnResetMaintenance).performClick();
        AppUnderTest.waitFor("the toast", () -> "Maintenance Count Reseted!".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(0, link.maintenanceCounter);
        // The Link starts with maintenanceResets at 1 and each '|' command adds one, so 2 means
        // exactly one reset command arrived.
        assertEquals(2, link.maintenanceResets);
    }
}
