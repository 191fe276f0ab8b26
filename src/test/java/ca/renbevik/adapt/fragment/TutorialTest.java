/*
 * Plays the LINKIT tutorial list in its dialog player and drives each control against
 * Robolectric's video shadow, then checks that the ENDUSER list starts at its own first video.
 * Both Next and a video's completion advance, and Previous wraps from the first video to the last.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;

/** The LINKIT and ENDUSER tutorials play their lists with play/pause, next, previous, seek and exit. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private static String playing(VideoView video) {
        String path = shadowOf(video).getVideoPath();
        // Only the file name is compared, so the folder the videos play from does not matter.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Test
    public void playListsWithTheirControls() {
        FragmentLayout activity = AppUnderTest.openWithoutDevice();
        AppUnderTest.openMenu(activity, 1);

        activity.findViewById(R.id.info_video_bar_tutorial_LINKIT).performClick();
        AppUnderTest.idle();
        Dialog player = AppUnderTest.topDialog();
        VideoView video = player.findViewById(R.id.videoView1);
        assertEquals("00_introduction.mp4", playing(video));
        assertTrue(video.isPlaying());

        AppUnderTest.tapInDialog(R.id.PlayPause);
        // One PlayPause tap moves the shadow to PAUSE, and a second tap resumes playing.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        AppUnderTest.tapInDialog(R.id.PlayPause);
        assertTrue(video.isPlaying());

        AppUnderTest.tapInDialog(R.id.Next);
        assertEquals("01_pendant.mp4", playing(video));
        // The player's own completion listener is called directly to mark the video as ended.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        AppUnderTest.idle();
        assertEquals("02_info.mp4", playing(video));
        AppUnderTest.tapInDialog(R.id.Previous);
        assertEquals("01_pendant.mp4", playing(video));
        // Two taps: the first goes from 01 back to 00, and the second wraps from the first video
        // to 12, the last.
        AppUnderTest.tapInDialog(R.id.Previous);
        AppUnderTest.tapInDialog(R.id.Previous);
        assertEquals("12_conclusion.mp4", playing(video));

        // The seek bar counts seconds: a drag to 6 seeks to 6000 ms; past 5 s Previous restarts the video.
        SeekBar seekBar = player.findViewById(R.id.videoViewSeekBar);
        // The max is set to 10 so that a progress of 6 is in range.
        seekBar.setMax(10);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(6);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(6000, video.getCurrentPosition());
        AppUnderTest.tapInDialog(R.id.Previous);
        // The same name shows that Previous did not step back.
        assertEquals("12_conclusion.mp4", playing(video));

        AppUnderTest.tapInDialog(R.id.btnExit);
        assertFalse(player.isShowing());
        // The video stops with the player.
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());

        // The ENDUSER button opens a new player on a different list.
        activity.findViewById(R.id.info_video_bar_tutorial_ENDUSER).performClick();
        AppUnderTest.idle();
        assertEquals("01_installation.mp4", playing(AppUnderTest.topDialog().findViewById(R.id.videoView1)));
    }
}
