/*
 * Walks the bypass screen on a connected serial link. Menu item 3 brings a warning that disables
 * the side list, and the tutorial plays its video and returns to the warning. Holding Up then
 * moves motor 1, and Quit goes back to BasicFragment with the list enabled again.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import standin.Link;
import standin.Radio;

/** Bypass: its warning, the menu locked, the motors jogged, Quit back to the pendant. */
@RunWith(RobolectricTestRunner.class)
public class BypassTest {

    /**
     * Matched as part of the dialog text, so a change of wording in the layout breaks the waits
     * below.
     */
    private static final String WARNING = "This action will give you access to all possible movements of the LINK.";

    @Test
    public void warningJogAndQuit() {
        Link link = Radio.serial("RNBT-0002", "00:11:22:33:44:02");
        FragmentLayout activity = AppUnderTest.connect(link);

        AppUnderTest.openMenu(activity, 3);
        AppUnderTest.waitFor("the bypass warning", () -> AppUnderTest.dialogText().contains(WARNING), 3000);
        assertFalse(activity.findViewById(android.R.id.list).isEnabled());

        // Watch tutorial: the bypass video plays, the warning waits behind it.
        AppUnderTest.tapInDialog(R.id.btnAction2);
        VideoView video = AppUnderTest.topDialog().findViewById(R.id.videoView1);
        assertTrue(shadowOf(video).getVideoPath().endsWith("09_bypass.mp4"));
        // Exit closes only the video; the warning is still the top dialog.
        AppUnderTest.tapInDialog(R.id.btnExit);
        assertTrue(AppUnderTest.dialogText().contains(WARNING));
        AppUnderTest.tapInDialog(R.id.btnAction3);

        int before = link.motors[1];
        AppUnderTest.hold(activity.findViewById(R.id.btnUp), 300);
        // 'G' is the character Comm_Cancel frames with in LINKPacketTest. Releasing Up sends the
        // cancel, and only after it arrives is the motor value compared.
        AppUnderTest.waitFor("the cancel", () -> link.received.contains('G'), 3000);
        assertTrue(link.motors[1] > before);

        activity.findViewById(R.id.IncludeActionButtons).findViewById(R.id.btnAction1).performClick();
        AppUnderTest.idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.details) instanceof BasicFragment);
        assertTrue(activity.findViewById(android.R.id.list).isEnabled());
    }
}
