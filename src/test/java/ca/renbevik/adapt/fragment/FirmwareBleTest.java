package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ca.renbevik.adapt.AppUnderTest;
import standin.Link;
import standin.Radio;

/** Firmware update over BLE: a deprecated LINK restarts in its bootloader and takes the newest .cyacd2 image by OTA. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBleTest {

    @Test
    public void deprecatedLinkUpdatedOverTheAir() throws Exception {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        link.softwareVersion = "011300";
        FragmentLayout activity = AppUnderTest.connect(link);

        FirmwareTest.forcedUpdate(activity, () -> {});
        assertEquals("BOOTLOADING SUCCESS", ShadowToast.getTextOfLatestToast());
        assertEquals(FirmwareTest.rows("U_2_LINK_V_1.15.0.cyacd2"), link.image);
    }
}
