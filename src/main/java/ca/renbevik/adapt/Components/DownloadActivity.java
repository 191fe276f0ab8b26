/*
 * Confirms and loads a preset file that arrives through an ACTION_VIEW intent, and closes at once
 * for any other launch. onCreate turns CommunicationsManager polling off, shows a warning naming
 * the file and registers callbacks with Tools; onDestroy undoes both. Accepting stores the path,
 * shows the static LoadToast and queues the zero-reset command. The homing callbacks then report
 * through the toast and re-enable the button, the progress callback drives the bar, and the finish
 * callback closes the screen. The toast is static so the static hideLoadToast can reach it.
 */
package ca.renbevik.adapt.Components;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.LoadToast.LoadToast;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen that confirms and loads a preset file opened from outside the application.
 */
public class DownloadActivity extends ActivityChecker
{
    /**
     * Created fresh in each hideLoadToast call and counted down nowhere in this class, so it
     * serves only as a timed wait.
     */
    private static CountDownLatch mWaitLatch;
    private ProgressBar loadProgressBar;
    private String      path;

    /**
     * Shared by the click handler and the callbacks, and set back to null in onDestroy.
     */
    private static LoadToast lt;


    /**
     * Blocks the calling thread for up to 2000 ms and then hides the toast. Because the new latch
     * is never counted down, the wait normally runs the full two seconds. An interrupt, or a null
     * toast after onDestroy, ends in the catch, where only a debug line is logged.
     */
    public static void hideLoadToast()
    {
        try
        {
            mWaitLatch = new CountDownLatch(1);
            mWaitLatch.await(2000, TimeUnit.MILLISECONDS);

            lt.hide();
        }
        catch (Exception ex)
        {
            Log.d("DEBUG", "Error waiting for connection");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Polling stays paused for the whole time this dialog is alive.
        CommunicationsManager.noPolling = true;

        // Must come before setContentView, because the platform rejects window features that are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_activity);

        final Button             loadButton    = findViewById(R.id.btnAccept);
        final Button        declineButton      = findViewById(R.id.btnDecline);
        final TextView       dialogTextView    = findViewById(R.id.tvMainText);
        loadProgressBar                        = findViewById(R.id.sendProgressBar);
        TextView titleTextView     = findViewById(R.id.tvTitle);

        lt = new LoadToast(this);

        // Clears the title in the main activity's action bar, which is reached through
        // Tools.AppMainActivity, and is skipped when that layout has no such view.
        TextView actionBarTitle    = Tools.AppMainActivity.findViewById(R.id.action_bar_title);
        if (actionBarTitle != null)
            actionBarTitle.setText("");

        // Registers this screen's handlers for homing and preset events through Tools.
        Tools.setPresetCallbacks(new Tools.PresetCallback()
        {
            @Override
            public void onHomingSuccess()
            {
                lt.success();
                hideLoadToast();

                // Accept was disabled on click, so re-enabling it here allows another attempt
                // after homing.
                loadButton.setEnabled(true);
            }

            @Override
            public void onHomingFailed()
            {
                lt.error();
                lt.setText("Homing failed.");
                hideLoadToast();

                loadButton.setEnabled(true);
            }

            @Override
            public void onHomingText(String txt)
            {
                // Shows the progress text and then also runs hideLoadToast, so each text update is
                // followed by the two-second wait and a hide.
                lt.setText(txt);
                hideLoadToast();
            }

            @Override
            public void onPresetProgress(int total, int progress)
            {
                // Update the progress bar on the UI thread
                Tools.AppMainActivity.runOnUiThread(() ->
                {
                    loadProgressBar.setMax(total);
                    loadProgressBar.setProgress(progress);
                });
            }

            @Override
            public void onPresetFinish()
            {
                // Re-enables Accept and closes the screen once the preset has finished loading,
                // after which onDestroy restores polling.
                loadButton.setEnabled(true);
                finish();
            }
        });

        loadButton.setOnClickListener(v ->
                                      {
                                          // Disabled first so that a second tap cannot queue
                                          // another reset while homing runs.
                                          loadButton.setEnabled(false);

                                          // Hands Tools the path read from the intent. The path
                                          // would be null without ACTION_VIEW, but in that case
                                          // onCreate has already finished the screen.
                                          Tools.setPresetPath(path);
                                          lt.setText("Homing...");
                                          lt.show();

                                          // Queues the zero-reset-with-response command taken from
                                          // Tools.GlobalCommands. Nothing here waits for it, so
                                          // the handler returns at once.
                                          CommunicationsManager.add(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Zero_Reset_With_Response));
                                      });

        // Decline only closes the screen: no path is stored and no command is sent.
        declineButton.setOnClickListener(view -> finish());

        Intent intent = getIntent();
        // Only a view intent carries a file to load, and getData().getPath() gives the file-system
        // path from its URI.
        if (intent.getAction().equals(Intent.ACTION_VIEW))
        {
            path = getIntent().getData().getPath();

            // Builds the message from the file name and two warnings, separated by blank lines.
            CharSequence allText = Tools.Concatenate("You are about to load preset: ", Tools.GetFileNameFromFilePath(path),
                                                     "\n\n", "Loading this will delete previous preset.",
                                                     "\n\n", "Make sure the LINK is at the mechanical HOME before loading.");

            SpannableString text         = new SpannableString(allText);
            SpannableString title        = new SpannableString("( ! ) WARNING ( ! )");

            // Bold and the other formatting go onto the spans before the text is set, so the views
            // receive the styled text.
            Tools.SetToBold(title, "( ! ) WARNING ( ! )");
            Tools.DoTextFormatting(title);

            Tools.SetToBold(text, "HOME");
            Tools.DoTextFormatting(text);

            // The HOME warning sentence is recoloured with the warning color from the main
            // activity's resources.
            Tools.ChangeColor(text, "Make sure the LINK is at the mechanical HOME before loading.",
                              Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));

            titleTextView.setText(title);
            dialogTextView.setText(text);
            // Returns here so that the finish() below runs only when the intent is not a view
            // intent.
            return;
        }

        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Restores the polling turned off in onCreate, and lets go of this screen's callbacks
        // and toast.
        CommunicationsManager.noPolling = false;
        Tools.setPresetCallbacks(null);
        lt = null;
    }
}
