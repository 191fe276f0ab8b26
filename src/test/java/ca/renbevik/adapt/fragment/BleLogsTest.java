package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Link;
import standin.Radio;

/** Logs over BLE: the header, then one line a record until the LINK's end mark. */
@RunWith(RobolectricTestRunner.class)
public class BleLogsTest {

    @Test
    public void bleLinesUntilTheEnd() throws Exception {
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        assertEquals("LINK Link-0001\nDAY 42\nCYCLES 1234\nLOG_ID;EVENT_NAME;LOG_PAYLOAD;DATE\n1;1;Standard;2026-12-13\n"
                + "2;7;02O+50-01200300;2026-12-14\n3;3;;2026-12-15", LogsTest.getLogs(link));
    }
}
