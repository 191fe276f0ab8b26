/*
 * Plays tutorial videos in a positioned dialog with play/pause, next, previous, exit and a seek
 * bar. The file-name argument picks the mode: PlayAll, PlayAllEdit and PlayPresetSequence walk the
 * list from VideoTutorialManager, each within a range bounded by looked-up file names. Any other
 * name plays a single file from the LINK/Tutorials folder, with next and previous hidden. A
 * Handler polls the VideoView every 500 ms to move the seek bar, which counts whole seconds while
 * the player counts milliseconds. That polling chain starts and stops with playback and is removed
 * on dismissal.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import ca.renbevik.adapt.Helper.ObjQuery;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.VideoTutorial.Asset_TutorialVideo;
import ca.renbevik.adapt.VideoTutorial.ETutorialVideoType;
import ca.renbevik.adapt.VideoTutorial.VideoTutorialManager;

import java.io.File;
import java.util.ArrayList;

public class VideoPlayerDialog extends OnDismissDialogFragment {

    /**
     * The argument keys hold an int passed to ETutorialVideoType.getFromType, and a string that is
     * either a playlist mode name or a single file name.
     */
    public static final String ARG_VIDEOTYPE = "VideoType";
    public static final String ARG_VIDEOFILENAME = "VideoFileName";
    private ETutorialVideoType mTutorialVideoType;
    private String mVideoFileName;
    private ArrayList<Asset_TutorialVideo> mVideoList;
    /**
     * This is the position in mVideoList of the video now playing in the playlist modes. In
     * single-file mode it stays 0.
     */
    private int mCurrentVideoIndex;
    private MediaPlayer mainMp;
    /**
     * This is true only while the user drags the seek bar, so progress changes made by the polling
     * runnable do not seek the video.
     */
    private boolean TouchIn;
    private SeekBar seekBar;
    private VideoView vv;
    private ImageButton btnPlayPause;
    /**
     * This holds the last read playback position in milliseconds. Polling and seeking refresh it,
     * and PlayPause reads it when resuming.
     */
    private int videoViewerCurrentPosition;
    /**
     * The polling period, in milliseconds.
     */
    private final int SeekBarHandlerDelay = 500;
    private Handler SeekBarHandler;
    private Runnable SeekBarRunnable;

    public VideoPlayerDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Handler is created here on the main thread, so the runnables posted to it run on the
        // main looper.
        SeekBarHandler = new Handler();

        final Bundle args = getArguments();
        // A missing type argument falls back to 0.
        mTutorialVideoType = ETutorialVideoType.getFromType(args.getInt(ARG_VIDEOTYPE, 0));
        mVideoFileName = args.getString(ARG_VIDEOFILENAME);

        View view = Tools.AppMainActivity.getLayoutInflater().inflate(R.layout.video_player_layout, null);

        vv = view.findViewById(R.id.videoView1);
        btnPlayPause = view.findViewById(R.id.PlayPause);
        ImageButton btnNext = view.findViewById(R.id.Next);
        ImageButton btnPrevious = view.findViewById(R.id.Previous);
        seekBar = view.findViewById(R.id.videoViewSeekBar);
        ImageButton btnExit = view.findViewById(R.id.btnExit);

        File videoFile = null;

        // The list is loaded in both modes, but the single-file branch only uses its size.
        mVideoList = VideoTutorialManager.getAsset_TutorialVideos(mTutorialVideoType);

        if (mVideoFileName.equals("PlayAll") || mVideoFileName.equals("PlayAllEdit") || mVideoFileName.equals("PlayPresetSequence"))
        {
            // Each playlist mode opens on its own first video: index 0, 03_edit.mp4 or
            // 11_presets.mp4.
            if (mVideoFileName.equals("PlayAllEdit"))
            {
                mCurrentVideoIndex = findTutorialVideoIndex("03_edit.mp4");
            }
            else if (mVideoFileName.equals("PlayPresetSequence"))
            {
                mCurrentVideoIndex = findTutorialVideoIndex("11_presets.mp4");
            }
            else
            {
                mCurrentVideoIndex = 0;
            }

            // findTutorialVideoIndex returns -1 when the name is not in the list. An out-of-range
            // index leaves videoFile null, and the dialog is then dismissed below.
            if (mVideoList.size() > mCurrentVideoIndex && mCurrentVideoIndex != -1)
            {
                String videoPath = mVideoList.get(mCurrentVideoIndex).getFullFilename();
                videoFile = new File(videoPath);
            }
        }
        else
        {
            // Single video in the app's external files folder
            String adaptFolder = Tools.AppMainActivity.getExternalFilesDir(null).getPath();
            String videoPath;

            // Next and previous are hidden because a single file has no list to step through.
            btnNext.setVisibility(View.INVISIBLE);
            btnPrevious.setVisibility(View.INVISIBLE);


            // Load the video with the given file name
            if (mVideoList.size() > mCurrentVideoIndex) {
                videoPath = Tools.Concatenate(adaptFolder, "/", "LINK/Tutorials", "/", mVideoFileName).toString();
                videoFile = new File(videoPath);
            }
        }

        //Play the video
        if (videoFile != null && videoFile.exists()) {
            vv.setVideoPath(videoFile.getAbsolutePath());

            btnPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // runOnUiThread runs the action at once when it is called on the UI thread,
                    // which is where click callbacks arrive.
                    Tools.AppMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlayPause();
                        }
                    });
                }
            });
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.AppMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlayNextVideo();
                        }
                    });
                }
            });
            btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.AppMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlayPreviousVideo();
                        }
                    });
                }
            });

            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dismiss(E_Action.ACCEPT);
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (TouchIn) {
                        // The bar counts seconds, so progress 42 seeks to 42000 ms.
                        vv.seekTo(seekBar.getProgress() * 1000);
                        videoViewerCurrentPosition = vv.getCurrentPosition();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    TouchIn = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    TouchIn = false;
                }
            });

            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Tools.AppMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a 61500 ms video gives ceil(61.5) = 62 as the bar
                            // maximum, so the last partial second can still be reached.
                            seekBar.setMax((int) Math.ceil((double) vv.getDuration() / 1000)); // i did that because position was in second and duration in millisecond
                        }
                    });
                }
            });

            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, PlayAll always advances, wrapping inside PlayNextVideo.
                    // PlayAllEdit advances only while before 09_bypass.mp4, and PlayPresetSequence
                    // only while after 10_reset.mp4. Every other case, single-file mode included,
                    // closes the dialog.
                    if (mVideoFileName.equals("PlayAll") ||
                            (mVideoFileName.equals("PlayAllEdit") && mCurrentVideoIndex < findTutorialVideoIndex("09_bypass.mp4")) ||
                            (mVideoFileName.equals("PlayPresetSequence") && mCurrentVideoIndex > findTutorialVideoIndex("10_reset.mp4")))
                    {
                        PlayNextVideo();
                    }
                    else
                    {
                        Dismiss();
                    }
                }
            });

            // Each run reposts itself, so one post starts a chain that repeats every
            // SeekBarHandlerDelay ms until removeCallbacks stops it. A position of 12700 ms shows
            // as 12 on the bar.
            SeekBarRunnable = new Runnable() {
                @Override
                public void run() {
                    Tools.AppMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setProgress(vv.getCurrentPosition() / 1000);
                            videoViewerCurrentPosition = vv.getCurrentPosition();
                        }
                    });
                    SeekBarHandler.postDelayed(SeekBarRunnable, SeekBarHandlerDelay);
                }
            };

            vv.start();

        } else {
            Dismiss();
        }

        Dialog dialog = new Dialog(Tools.AppMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // With no background drawable, only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(null);

        // Set dialogbox poition and dimensions values
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.x = args.getInt(getString(R.string.ARGS_POS_X));
        lp.y = args.getInt(getString(R.string.ARGS_POS_Y));
        lp.width = args.getInt(getString(R.string.ARGS_WIDTH));
        lp.height = args.getInt(getString(R.string.ARGS_HEIGHT));

        lp.gravity = Gravity.LEFT | Gravity.TOP;

        // When modal, back presses and outside touches no longer cancel the dialog, and
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window on to the windows behind it.
        boolean isModal = args.getBoolean((Tools.AppMainActivity.getString(R.string.ARGS_MODAL)), false);

        if (isModal) {
            this.setCancelable(false);
            lp.flags |= (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        // This post starts the polling chain; the player was already started above.
        SeekBarHandler.postDelayed(SeekBarRunnable, SeekBarHandlerDelay);

        return dialog;
    }

    /**
     * However the dialog goes (exit, back, an outside touch), the seek-bar polling and the video
     * stop with it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // This also runs after Dismiss(), so these two calls then run a second time.
        SeekBarHandler.removeCallbacks(SeekBarRunnable);
        vv.stopPlayback();
        super.onDismiss(dialog);
    }

    /**
     * Polling and playback are stopped here first, then the fragment is dismissed, and onDismiss
     * later repeats both steps.
     */
    private void Dismiss() {
        SeekBarHandler.removeCallbacks(SeekBarRunnable);
        vv.stopPlayback();
        dismiss();
    }

    private void PlayPause() {
        // Resuming restarts polling and shows the pause icon. Pausing stops polling, so the bar
        // stays at the paused second.
        if (vv.isPlaying() == false) {
            videoViewerCurrentPosition = vv.getCurrentPosition(); // retrieve the current position so that we can resume from the last play position while resuming the app
            vv.seekTo(videoViewerCurrentPosition); // now seek to the last known playing position
            vv.start();

            btnPlayPause.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.ic_pause));

            SeekBarHandler.postDelayed(SeekBarRunnable, SeekBarHandlerDelay);
        } else {
            vv.pause();//if it is playing then pause it

            btnPlayPause.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.ic_play));

            SeekBarHandler.removeCallbacks(SeekBarRunnable);
        }
    }

    private void PlayNextVideo() {
        // The index advances, then wraps inside the mode's range. With 12 videos in PlayAll, index
        // 11 becomes 12, which equals the size, so playback wraps to 0. PlayAllEdit loops from
        // 03_edit.mp4 up to the video before 09_bypass.mp4, and PlayPresetSequence loops from
        // 10_reset.mp4 up to the video before 12_conclusion.mp4.
        mCurrentVideoIndex++;

        if (mVideoFileName.equals("PlayAll") && mCurrentVideoIndex == mVideoList.size())
        {
            mCurrentVideoIndex = 0;
        }
        else if (mVideoFileName.equals("PlayAllEdit") && mCurrentVideoIndex == findTutorialVideoIndex("09_bypass.mp4"))
        {
            mCurrentVideoIndex = findTutorialVideoIndex("03_edit.mp4");
        }
        else if (mVideoFileName.equals("PlayPresetSequence") && mCurrentVideoIndex == findTutorialVideoIndex("12_conclusion.mp4"))
        {
            mCurrentVideoIndex = findTutorialVideoIndex("10_reset.mp4");
        }

        LoadCurrentVideo();
    }

    private void PlayPreviousVideo() {

        // within the first 5 seconds go to the previous video, otherwise the current video restarts from the beginning
        if (vv.getCurrentPosition() <= 5 * 1000)
        {
            mCurrentVideoIndex--;

            // Stepping below a range's start wraps to its end: PlayAll goes to the last index,
            // PlayAllEdit to 08_save.mp4 and PlayPresetSequence to 11_presets.mp4.
            if (mVideoFileName.equals("PlayAll"))
            {
                if (mCurrentVideoIndex < 0)
                {
                    mCurrentVideoIndex = mVideoList.size() - 1;
                }
            }
            else if (mVideoFileName.equals("PlayAllEdit") && mCurrentVideoIndex < findTutorialVideoIndex("03_edit.mp4"))
            {
                mCurrentVideoIndex = findTutorialVideoIndex("08_save.mp4");

                // A -1 lookup means the wrap target is not in the list, so the dialog is
                // dismissed.
                if (mCurrentVideoIndex < 0)
                {
                    dismiss();
                }
            }
            else if (mVideoFileName.equals("PlayPresetSequence") && mCurrentVideoIndex < findTutorialVideoIndex("10_reset.mp4"))
            {
                mCurrentVideoIndex = findTutorialVideoIndex("11_presets.mp4");

                if (mCurrentVideoIndex < 0)
                {
                    dismiss();
                }
            }
        }

        LoadCurrentVideo();
    }

    private void LoadCurrentVideo() {
        // The current player is stopped before the new path is set, and mCurrentVideoIndex must
        // lie within mVideoList at this point.
        vv.stopPlayback();
        String videoPath = mVideoList.get(mCurrentVideoIndex).getFullFilename();
        vv.setVideoPath(videoPath);
        vv.start();// starting video
        // Playing again after a pause: the icon and the seek-bar polling follow.
        btnPlayPause.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.ic_pause));
        // Removing the callbacks first keeps a single polling chain. Without it, each load made
        // while playing would add another chain and the bar would update more often.
        SeekBarHandler.removeCallbacks(SeekBarRunnable);
        SeekBarHandler.postDelayed(SeekBarRunnable, SeekBarHandlerDelay);
    }

    /**
     * Each asset's getFilename() is compared with aFilename using exact, case-sensitive
     * String.equals. Every range bound in the playlist modes comes from this lookup.
     */
    private int findTutorialVideoIndex (final String aFilename) {
        return ObjQuery.findIndex(mVideoList, new ObjQuery.IPredicate<Asset_TutorialVideo>() {
            @Override
            public boolean predicate(Asset_TutorialVideo asset) {
                return asset.getFilename().equals(aFilename);
            }
        });
    }

}
