package ca.renbevik.adapt.Bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Radio;

/** A classic LINK connects again after a disconnect (a test class of its own: a new process). */
@RunWith(RobolectricTestRunner.class)
public class SerialReconnectTest {

    @Test
    public void connectsAgainAfterADisconnect() {
        ReconnectTest.connectAgainAfterDisconnect(Radio.serial("RNBT-0002", "00:11:22:33:44:02"));
    }
}
