/*
 * Clicks Connect on an unreachable classic link and waits for the connect task to finish. It then
 * checks that the app shows no connection and stays on the home flipper's first page.
 */
package ca.renbevik.adapt.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.AsyncTask;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;
import standin.Link;
import standin.Radio;

/** A classic LINK that is switched off; the attempt gives up after the adapter was cycled once. */
@RunWith(RobolectricTestRunner.class)
public class SerialUnreachableTest {

    @Test
    public void switchedOffLinkGivesUp() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        link.reachable = false;
        FragmentLayout activity = AppUnderTest.start(true);

        AppUnderTest.deviceRow(link.name).findViewById(R.id.btnConnect).performClick();
        // The double cast through Object compiles whatever the field's declared type. The wait
        // ends once the task reports FINISHED, whether or not it connected.
        AppUnderTest.waitFor("the attempt to give up",
                () -> ((AsyncTask<?, ?, ?>) (Object) Tools.connectToDeviceTask).getStatus() == AsyncTask.Status.FINISHED, 20000);
        assertFalse(CommunicationsManager.getConnectionStatus());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.homeViewFlipper)).getDisplayedChild());
    }
}
