/*
 * Adds a log with code 01 and a padded preset name to a serial Link, which answers '@' with its
 * last record. The info screen must show PRESET LOADED and the name without its padding.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Link;
import standin.Radio;

/** Classic form of the last log: its type, then the preset it names. */
@RunWith(RobolectricTestRunner.class)
public class SerialLastLogTest {

    @Test
    public void serialLastLogShowsTypeAndData() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        link.logs.add(new String[]{"01", "Ramp           ", "0030"});
        FragmentLayout activity = InfoTest.openInfo(link);
        assertEquals("Last log: PRESET LOADED\nRamp", InfoTest.lastLog(activity));
    }
}
