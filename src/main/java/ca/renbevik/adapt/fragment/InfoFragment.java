/*
 * Drives an information screen built on a five-page ViewFlipper: page 0 shows cycles, tutorials,
 * support and a super-user switch, page 1 polls diagnostic data and jogs motors, page 2 tracks a
 * LINK update, page 3 holds LINK management actions and page 4 is a text console to the LINK.
 * Requests to the unit are queued as Command objects with CommunicationsManager.add, and their
 * listeners receive the reply bytes and post UI work to the main thread with runOnUiThread or
 * mHandler. onCreateView must run first, because it fills mCommands and the view fields that the
 * later methods read. The static previousViewIndex records which page to return to from the
 * diagnostic and management pages. An update is shown by calling ShowBootloader, then
 * updateBootloaderProgress once per progress step, then bootLoadFinished.
 */
package ca.renbevik.adapt.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.DataListenerInterface;
import ca.renbevik.adapt.Comm.DiagnosticData;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.Comm.LinkLog;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Components.FontableButton;
import ca.renbevik.adapt.Components.FontableTextView;
import ca.renbevik.adapt.Components.SendButton;
import ca.renbevik.adapt.Dialog.PasswordRequiredDialog;
import ca.renbevik.adapt.Dialog.ReceiveLogsDialog;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.Utils.PasswordManager;
import ca.renbevik.adapt.VideoTutorial.ETutorialVideoType;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static ca.renbevik.adapt.Comm.E_LINK_COMMAND.*;
import static ca.renbevik.adapt.Tools.*;

/**
 * Keeps the views of all five flipper pages in fields so that command listeners and the public
 * bootloader methods, which run after onCreateView, can still reach and update them.
 */
public class InfoFragment extends Fragment
{
    /**********************
     * DECLARE GLOBAL VARIABLES
     **********************/
    private View mainView;
    /**
     * Flipper child 3; its buttons are wired in onCreateView, and its two shipping buttons are
     * shown or hidden again on each opening of the page.
     */
    private View viewLinkManagementLayout;

    /**
     * Flipper child 2; the bootloader methods look up its title again each time they run.
     */
    View viewBootloader;

    //Views
    private Button btnTravel;
    /**
     * Together with btnTravel, these act as indicators: diagnosticInterface enables each one only
     * while its encoder count differs from the previous reading.
     */
    private Button btnTilt;
    private Button btnPivot;

    private View barView;
    /**
     * Assigned only in ShowBootloader, so updateBootloaderProgress and bootLoadFinished depend on
     * that call having happened first.
     */
    private ProgressBar blProgressBar;
    private FontableTextView blTitleValue;
    /**
     * tvInfoRight and tvCycle are found with the same id, R.id.tvRightInfo, but under different
     * parents (barView and cycleView), so they are distinct views.
     */
    private FontableTextView tvInfoRight;
    /**
     * Its maxLines value is the bound that both trimming loops compare the line count against.
     */
    private FontableTextView mConfigurationConsole;
    private StringBuilder sbConfigurationConsole; // We keep a copy of everything in the console of the configuration
    private FontableTextView tvCycle;
    private EditText etCommand; // Needed for Configuration Console
    private ScrollView mScrollView; // Needed to scroll at the bottom automatically
    private TextView tvRawDiagnosticData;

    /**
     * Static, so it is shared by every instance and survives the fragment being recreated; only
     * the value 3 changes what ShowPreviousView does.
     */
    private static int previousViewIndex;
    ViewFlipper vFlipper;

    private ReceiveLogsDialog receiveLogDialog;

    private PasswordRequiredDialog passwordRequiredDialog;

    /**
     * Built once in InitCommands; the same Command objects, each with its listener attached, are
     * queued again on every button press or poll.
     */
    private Map<E_LINK_COMMAND, Command> mCommands;

    private String
            mRightText,
            mTmpPresetName;


    /**
     * Null until the first diagnostic reply, so the first reply only stores itself and leaves the
     * encoder buttons as they are.
     */
    private DiagnosticData previousDiagnosticData;
    /**
     * These three strings are placeholders put into mRightText and later found with
     * String.replace, so each must stay a distinct substring of the template.
     */
    private final String loadedPreset = "Preset N/A";
    /**
     * Not final because onCreateView overwrites it with the package versionName when the lookup
     * succeeds.
     */
    private String tableVersionNumber = "N/A";
    private final String linkSoftwareVersion = "LINKV N/A";
    private final String linkHardwareVersion = "LINKHV N/A";

    /**
     * Filled by the cycles reply; it is still null if the log dialog is opened before that reply
     * arrives.
     */
    private String cyclesValue;



    /**
     * Static and bound to the main looper, so the bootloader methods can be called from any thread
     * and still touch views safely through it.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment; the delay
     * below is the polling period in milliseconds.
     */
    private final Handler diagnosticHandler = new Handler();
    private final int DiagnosticRunnableDelay = 466;
    /**
     * Queues one diagnostic request and posts itself again, so polling repeats every period until
     * StopDiagnosticTask removes it; a tick does not wait for the previous reply.
     */
    private final Runnable diagnosticRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            CommunicationsManager.add(mCommands.get(Comm_Receive_Diagnostic_Data));
            diagnosticHandler.postDelayed(this, DiagnosticRunnableDelay);
        }
    };

    /**
     * Parses the reply on the calling thread, then on the UI thread shows the raw text and
     * compares encoder counts with the last reading; for example travel 120 then 135 enables
     * Travel, and a following 135 disables it again.
     */
    private final DataListenerInterface diagnosticInterface = new DataListenerInterface()
    {
        @Override
        public void OnDataReceived(byte[] result)
        {
            final DiagnosticData data = new DiagnosticData(result);
            AppMainActivity.runOnUiThread(() ->
            {
                // The null check lets a reply that arrives before onCreateView has found the views
                // be dropped without touching any button.
                if (tvRawDiagnosticData != null)
                {
                    tvRawDiagnosticData.setText(data.toString());
                    if (previousDiagnosticData != null)
                    {
                        btnTravel.setEnabled(data.TravelEncoderCount != previousDiagnosticData.TravelEncoderCount);
                        btnTilt.setEnabled(data.TiltEncoderCount != previousDiagnosticData.TiltEncoderCount);
                        btnPivot.setEnabled(data.PivotEncoderCount != previousDiagnosticData.PivotEncoderCount);
                    }
                    // Stored after the comparison so that the next reply is compared with this
                    // one.
                    previousDiagnosticData = data;
                }
            });
        }
    };

    /**
     * Handles console replies: appends the reply, a line break and a new prompt, then redraws; a
     * null reply adds nothing, not even a prompt.
     */
    private final DataListenerInterface ConfigurationConsoleListenerInterface = new DataListenerInterface()
    {
        @Override
        public void OnDataReceived(byte[] result)
        {

            if (result != null)
            {
                sbConfigurationConsole.append(getStringFromBytes(result)); // We add the result to our buffer
                sbConfigurationConsole.append(System.getProperty("line.separator")); // and add a new line
                sbConfigurationConsole.append(">"); // We equips ourselves to receive a new command
                AppMainActivity.runOnUiThread(() ->
                {
                    // Each pass deletes from the start up to the second '>', dropping the oldest
                    // line; for example ">a\n>ok\n>" has its second '>' at index 3, so delete(0,3)
                    // leaves ">ok\n>".
                    while (mConfigurationConsole.getLineCount() >= mConfigurationConsole.getMaxLines()) // Our buffer is full
                    {
                        sbConfigurationConsole.delete(0, sbConfigurationConsole.indexOf(">", 1)); // Clear the oldest entry
                        mConfigurationConsole.setText(sbConfigurationConsole);
                    }
                    mConfigurationConsole.setText(sbConfigurationConsole); // Refresh the view
                    mScrollView.fullScroll(View.FOCUS_DOWN); // Focus on more recent events
                });
            }
        }
    };


    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     */
    public InfoFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    /**
     * Inflates the flipper, takes its pages by child index, builds the commands, fills texts and
     * wires every button, then shows the main page and asks the LINK for its last log.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If the lookup fails, pinfoVersion stays null and tableVersionNumber keeps "N/A".
        PackageInfo pinfoVersion = null;

        try
        {
            pinfoVersion = AppMainActivity.getPackageManager().getPackageInfo(AppMainActivity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        View infoView = inflater.inflate(R.layout.info_layout_flip, container, false);

        // FIND BY VIEWS
        vFlipper = infoView.findViewById(R.id.infoViewFlipper);

        // Pages are taken by position, so the child order in info_layout_flip must stay 0 main, 1
        // diagnostic, 2 bootloader, 3 management, 4 console.
        mainView = vFlipper.getChildAt(0);

        View vDiagnostic = vFlipper.getChildAt(1);

        viewBootloader = vFlipper.getChildAt(2);

        viewLinkManagementLayout = vFlipper.getChildAt(3);

        LinearLayout vConfiguration = (LinearLayout) vFlipper.getChildAt(4);

        blTitleValue = viewBootloader.findViewById(R.id.tvTitle);
        blTitleValue.setTextSize(22);

        // Must come before the SendButton listeners further down, which read mCommands when they
        // are constructed.
        InitCommands();


        barView = infoView.findViewById(R.id.barView);

        View cycleView = mainView.findViewById(R.id.cycleView);

        View videoView = mainView.findViewById(R.id.videoView);

        View supportView = mainView.findViewById(R.id.supportView);

        View webView = mainView.findViewById(R.id.websiteView);

        View linkManagementView = mainView.findViewById(R.id.technicalView);


        // Each colour string is #AARRGGBB with the same alpha 0x85, so the bar and panels are
        // equally translucent and differ only in gray level.
        barView.setBackgroundColor(Color.parseColor("#85000000"));
        cycleView.setBackgroundColor(Color.parseColor("#851A1A1A"));
        videoView.setBackgroundColor(Color.parseColor("#85333333"));
        supportView.setBackgroundColor(Color.parseColor("#854D4D4D"));
        webView.setBackgroundColor(Color.parseColor("#85666666"));
        linkManagementView.setBackgroundColor(Color.parseColor("#853F3F3F"));


        // DIAGNOSTIC
        tvRawDiagnosticData = vDiagnostic.findViewById(R.id.tvRawData);
        Button btnBackward = vDiagnostic.findViewById(R.id.btnBackward);
        Button btnDown = vDiagnostic.findViewById(R.id.btnDown);
        Button btnInward = vDiagnostic.findViewById(R.id.btnInward);
        Button btnForward = vDiagnostic.findViewById(R.id.btnForward);
        Button btnUp = vDiagnostic.findViewById(R.id.btnUp);
        Button btnOutward = vDiagnostic.findViewById(R.id.btnOutward);
        btnTravel = vDiagnostic.findViewById(R.id.btnTravel);
        btnTilt = vDiagnostic.findViewById(R.id.btnTilt);
        btnPivot = vDiagnostic.findViewById(R.id.btnPivot);

        if (pinfoVersion != null)
            tableVersionNumber = pinfoVersion.versionName;

        // RIGHT INFO TEXT VIEW
        tvInfoRight = barView.findViewById(R.id.tvRightInfo);

        // CYCLE
        tvCycle = cycleView.findViewById(R.id.tvRightInfo);
        ((FontableTextView) cycleView.findViewById(R.id.tvMainText)).setText(R.string.CycleTitle);
        ((FontableTextView) cycleView.findViewById(R.id.tvSubText)).setText(R.string.CycleInfo);

        // VIDEO
        ((FontableTextView)videoView.findViewById(R.id.tvMainText)).setText(R.string.TutoTitle);
        ((FontableTextView)videoView.findViewById(R.id.tvSubText)).setText(getString(R.string.TutoInfo));


        // SUPPORT
        ((FontableTextView) supportView.findViewById(R.id.tvMainText)).setText(R.string.TechTitle);
        ((FontableTextView) supportView.findViewById(R.id.tvSubText)).setText(R.string.TechInfo);

        // WEBSITE
        ((FontableTextView) webView.findViewById(R.id.tvMainText)).setText(R.string.WebTitle);
        ((FontableTextView) webView.findViewById(R.id.tvSubText)).setText(R.string.WebInfo);

        // TECHNICAL
        ((FontableTextView) linkManagementView.findViewById(R.id.tvMainText)).setText(R.string.LINKTitle);
        ((FontableTextView) linkManagementView.findViewById(R.id.tvSubText)).setText(R.string.LINKInfo);

        // CONFIGURATION CONSOLE VIEWS
        mConfigurationConsole = vConfiguration.findViewById(R.id.tvConfigurationConsole);
        mScrollView = vConfiguration.findViewById(R.id.svScroller);
        etCommand = vConfiguration.findViewById(R.id.etCommand);

        // We add the logic for the super user
        View tutoIcon = linkManagementView.findViewById(R.id.ivIcon);
        // Tapping this icon toggles super-user mode: leaving it needs no password, entering it
        // goes through the password dialog.
        tutoIcon.setOnClickListener(v ->
        {
            if (isSuperUser()) // It was already in SuperUser mode, so quit it
            {
                setMode(E_AppMode.REGULAR);
            }
            else
            {
                // To call a Dialog fragment, we need a fragment manager
                FragmentManager fm = getFragmentManager();
                // We create a new instance of the dialog
                passwordRequiredDialog = new PasswordRequiredDialog();
                Bundle args = new Bundle();


                // Screen size drives the dialog geometry: full width, 20 from the top and a
                // quarter of the height; on an 800-pixel-tall screen the dialog is 200 tall.
                Display display = ((WindowManager) AppMainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // Parameterize the dialog box (size  and all)
                args.putString("PasswordRequired", getString(R.string.SuperUserPassword));
                args.putInt(getString(R.string.ARGS_POS_X), 0);
                args.putInt(getString(R.string.ARGS_POS_Y), 20);
                args.putInt(getString(R.string.ARGS_WIDTH), width);
                args.putInt(getString(R.string.ARGS_HEIGHT), Math.round(height * 0.25f));
                args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);

                passwordRequiredDialog.setArguments(args);
                // We show the dialog
                passwordRequiredDialog.show(fm, "dialog");

                // After clicking on something
                passwordRequiredDialog.setOnDismissDialogEventListener((isValidPassword) ->
                {
                    // On success the mode changes and EditFragment's blank points and defined
                    // length are cleared.
                    if (isValidPassword)
                    {
                        // The password is correct now we are in super user mode
                        setMode(E_AppMode.SUPER_USER);
                        // Reset the blanking points of the edit fragment
                        EditFragment.blankPointStartSet = false;
                        EditFragment.blankPointEndSet = false;
                        EditFragment.definedLength = 0;
                    }
                    else if (passwordRequiredDialog.IsPasswordNotEmpty())
                    {
                        showMessage("Wrong Password");
                    }
                });
            }
        });

        // VIDEO BUTTONS
        FontableButton tutoLinkItButton = videoView.findViewById(R.id.info_video_bar_tutorial_LINKIT);
        FontableButton tutoEndUserButton = videoView.findViewById(R.id.info_video_bar_tutorial_ENDUSER);
        // Both buttons play every video of their tutorial type over the main page.
        tutoLinkItButton.setOnClickListener(v -> ShowTutorial("PlayAll", ETutorialVideoType.LINKIT, mainView));
        tutoEndUserButton.setOnClickListener(v -> ShowTutorial("PlayAll", ETutorialVideoType.ENDUSER, mainView));

        // LINK MANAGEMENT BUTTON
        View btnLinkManagement = linkManagementView.findViewById(R.id.btn1);
        // Sync, reset-maintenance and shipping buttons below queue the prebuilt commands; the
        // reset reply is reported by its listener in InitCommands.
        btnLinkManagement.setOnClickListener(v -> ShowLinkManagement());

        // DIAGNOSTIC BUTTON
        viewLinkManagementLayout.findViewById(R.id.btnDiagnostic).setOnClickListener(v -> ShowDiagnostic());

        // SYNC MOTOR
        viewLinkManagementLayout.findViewById(R.id.btnSyncMotors).setOnClickListener(v -> CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Sync_Motors)));

        // RESET MAINTENANCE BUTTON
        viewLinkManagementLayout.findViewById(R.id.btnResetMaintenance).setOnClickListener(v -> CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_ResetMaintenance)));

        //GET LOGS
        viewLinkManagementLayout.findViewById(R.id.btnGetLogs).setOnClickListener(v ->
        {
            // The log dialog spans the full width and the middle half of the screen; at 800 pixels
            // tall it sits at y 200 with height 400, covering 200 to 600.
            FragmentManager fm = getFragmentManager();
            receiveLogDialog = new ReceiveLogsDialog();
            Bundle args = new Bundle();


            Display display = ((WindowManager) AppMainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Parameterize the dialog box (size and all)
            args.putString("CyclesValue", cyclesValue);
            args.putString("LinkVersionValue", getLinkSoftwareVersionValue());
            args.putInt(getString(R.string.ARGS_POS_X), 0);
            args.putInt(getString(R.string.ARGS_POS_Y), Math.round(height * 0.25f));
            args.putInt(getString(R.string.ARGS_WIDTH), width);
            args.putInt(getString(R.string.ARGS_HEIGHT), Math.round(height * 0.5f));
            args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);

            receiveLogDialog.setArguments(args);
            // We show the dialog
            receiveLogDialog.show(fm, "dialog");

            // After clicking on something
            receiveLogDialog.setOnDismissDialogEventListener((message) ->
            {
                // Show the OK or message, depending on the result
                if (message != null && message.length() > 0)
                {
                    // Only a non-empty result is shown, and it is posted to the UI thread.
                    AppMainActivity.runOnUiThread(() -> showMessage(message));
                }
            });
        });

        // UPDATE LINK
        FontableButton updateLinkButton = viewLinkManagementLayout.findViewById(R.id.btnUpdateLink);
        // The label is rebuilt as a SpannableString so DoTextFormatting can style parts of it.
        SpannableString spannable = new SpannableString(updateLinkButton.getText());
        DoTextFormatting(spannable);
        updateLinkButton.setText(spannable);
        viewLinkManagementLayout.findViewById(R.id.btnUpdateLink).setOnClickListener(v ->
        {
            // Without a connection only an error is shown; with one, the update starts only if
            // LinkBootloaderManager exists, otherwise the tap does nothing.
            if (!CommunicationsManager.getConnectionStatus())
            {
                showMessage(getString(R.string.ERROR_CONNECTION_FAILED));
            }
            else if (LinkBootloaderManager != null)
            {
                LinkBootloaderManager.Bootload();
            }
        });

        // CONFIGURATION CONSOLE
        viewLinkManagementLayout.findViewById(R.id.btnConfigurationConsole).setOnClickListener(v -> ShowConfigurationConsole());

        //LINK READY FOR SHIPPING
        viewLinkManagementLayout.findViewById(R.id.btnReadyForShippingLink).setOnClickListener(v -> CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_ReadyForShipping)));

        //APP READY FOR SHIPPING
        viewLinkManagementLayout.findViewById(R.id.btnReadyForShippingApp).setOnClickListener(v ->
        {
            // Resets the user passwords, wipe out files and shut down the app
            SharedPreferences sharedPreferences = AppMainActivity.getApplicationContext().getSharedPreferences(AppMainActivity.getString(R.string.App_Shared_Prefs), Context.MODE_PRIVATE);
            // Prepares the app for shipping: the boot flag forces a login on next launch, console
            // passwords are cleared, files are removed and the activity is finished.
            SharedPreferences sharedCCpasswords = AppMainActivity.getApplicationContext().getSharedPreferences(AppMainActivity.getString(R.string.App_Shared_Prefs_Console_Passwords), Context.MODE_PRIVATE);

            // Sets a flag to restart at login screen
            sharedPreferences.edit().putBoolean(AppMainActivity.getApplicationContext().getString(R.string.WasAppPreviouslyBooted), false).apply(); // Requires to login next time the app turns on

            sharedCCpasswords.edit().clear().apply(); // Resets the passwords for the configuration console

            clearFilesForShipping();

            FragmentLayout.CurrentlySelectedFragment = -1; // We set an invalid value

            AppMainActivity.finish();
        });


        // QUIT DIAGNOSTIC BUTTON
        vDiagnostic.findViewById(R.id.btnQuit).setOnClickListener(v ->
        {
            // Either branch of ShowPreviousView already stops polling; the second stop is a no-op
            // because removeCallbacks on nothing posted has no effect.
            ShowPreviousView();
            StopDiagnosticTask();
        });

        // QUIT MANAGEMENT BUTTON
        viewLinkManagementLayout.findViewById(R.id.btnQuit).setOnClickListener(v -> ShowPreviousView());

        // Each jog button gets its motor command from Tools.GlobalCommands together with the
        // diagnostic command from mCommands.
        btnBackward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Backward), mCommands.get(E_LINK_COMMAND.Comm_Receive_Diagnostic_Data)));
        btnDown.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Down), mCommands.get(E_LINK_COMMAND.Comm_Receive_Diagnostic_Data)));
        btnInward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Inward), mCommands.get(E_LINK_COMMAND.Comm_Receive_Diagnostic_Data)));

        btnForward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Forward), mCommands.get(E_LINK_COMMAND.Comm_Receive_Diagnostic_Data)));
        btnUp.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Up), mCommands.get(E_LINK_COMMAND.Comm_Receive_Diagnostic_Data)));
        btnOutward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Outward), mCommands.get(E_LINK_COMMAND.Comm_Receive_Diagnostic_Data)));

        // Starts on the main page with polling stopped.
        SetDefaultView();

        // The last-log request is best effort: any exception while queueing it is swallowed so the
        // view is still returned.
        try
        {
            CommunicationsManager.add(mCommands.get(Comm_GetLastLog));
        }
        catch (Exception e)
        {
            // Ignored
        }

        return infoView;
    }


    /**
     * Builds the command map; sync and ready-for-shipping carry no listener, while the others
     * decode their replies in the lambdas below.
     */
    private void InitCommands()
    {
        mCommands = new HashMap<>();
        mCommands.put(Comm_Sync_Motors, new Command(Comm_Sync_Motors));
        mCommands.put(Comm_ResetMaintenance, new Command(Comm_ResetMaintenance, (DataListenerInterface) result ->
        {
            // A reply whose first byte is 0x01 means success and any other first byte failure; a
            // null or empty reply shows nothing.
            if (result != null && result.length > 0)
            {
                if (result[0] == 0x01)
                    showMessage("Maintenance Count Reseted!");
                else
                    showMessage("There was a problem while reseting the maintenance count...");
            }
        }));

        mCommands.put(Comm_ReadyForShipping, new Command(Comm_ReadyForShipping));

        mCommands.put(Comm_GetLastLog, new Command(Comm_GetLastLog, (DataListenerInterface) result ->
        {
            if (result != null)
            {
                // "EMPTY" stays as the text if parsing below throws, since the exception is caught
                // and ignored.
                String data = getResources().getString(R.string.LastLog) + " ";
                data += "EMPTY";

                try
                {
                    if (Tools.bluetoothLink.bluetoothConnection.isBLE)
                    {
                        String logText = getStringFromBytes(result);
                            // The BLE form is semicolon text: "x0;x1;x2;x3;x4" shows "x2 :: x4",
                            // four fields show "x2 :: N/A", and fewer than three fields throw and
                            // keep the default.
                            if(logText.split(";").length == 5)
                                data = logText.split(";")[2] + " :: " + logText.split(";")[4];
                            else
                                data = logText.split(";")[2] + " :: " + "N/A";
                    }
                    else
                    {
                        // The other form is binary: the log type comes from the first two bytes
                        // and a 15-byte payload follows, so 17 bytes are needed; a shorter reply
                        // throws in arraycopy and keeps the default.
                        LinkLog.E_LOG_TYPE log_type = LinkLog.E_LOG_TYPE.fromShort(getShortFromByteHexString(result, 0, 2));

                        byte[] logData = new byte[15];
                        System.arraycopy(result, 2, logData, 0, 15);
                        // The prefix is set again without "EMPTY" so the cases below append the
                        // decoded type.
                        data = getResources().getString(R.string.LastLog) + " ";

                        switch(log_type)
                        {
                            // Default behaviour
                            case EMPTY_LOG:
                            case POWER_LOSS:
                            case MANUAL_MODE:
                            case AUTOMATIC_MODE:
                            case FORKS_BLOCKED:
                            case DELETE_NEXT:
                            case ZERO:
                                data += log_type.toString();
                                break;

                            // We show the additional data of the preset
                            case PRESET_LOADED:
                            case PRESET_SAVED:
                                data += log_type.toString();

                                data += "\n";
                                data += getStringFromBytes(logData);
                                break;

                            // Show the action on the preset that was done
                            case PRESET_MODIFIED:
                                data += log_type.toString();

                                // The action is read from the first two payload bytes; when
                                // fromShort gives null no second line is added.
                                LinkLog.E_PRESET_MODIFIED_ACTION action = LinkLog.E_PRESET_MODIFIED_ACTION.fromShort(getShortFromByteString(logData ,0 ,2));
                                if (action != null)
                                    data += "\n" + action.toString(); // We show the action that was done to the preset
                                break;

                            //Motor overloads or encoder problems
                            case MOTOR_OVERLOAD:
                            case PIVOT_OBSTRUCTION:
                            case ERROR_ENCODER:
                                // The motor type comes from payload bytes 0 and 1 and the
                                // direction from byte 2; for example a type followed by 'O' ends
                                // with ", Out", while an unknown direction leaves a trailing ", ".
                                LinkLog.E_MOTOR_TYPES motor_type = LinkLog.E_MOTOR_TYPES.fromShort(getShortFromByteString(logData ,0 ,2));
                                data += log_type.toString();

                                // We show the motor type that had the problem
                                data += "\n" + (motor_type != null ? motor_type.toString() : "");

                                data += ", ";
                                // We show the direction the motor was going when the problem happened
                                switch (logData[2])
                                {
                                    case 'I':
                                        data += "In"; // Inward direction
                                        break;
                                    case 'O':
                                        data += "Out"; // Outward direction
                                        break;
                                    case 'A':
                                        data += "Adjustment"; // Adjustment mode
                                        break;
                                }
                                break;

                            default:
                                data += log_type.toString();
                                break;
                        }
                    }
                }
                catch(Exception e)
                {

                }

                // The label lives in the bar and is made visible only on the management page.
                FontableTextView tv = barView.findViewById(R.id.tvLastLog);
                tv.setText(data);
            }
        }));

        // The diagnostic command has an error handler that shows the exception message in the raw
        // data view, and uses diagnosticInterface for replies.
        mCommands.put(Comm_Receive_Diagnostic_Data, new Command(Comm_Receive_Diagnostic_Data,
                e ->
                {
                    AppMainActivity.runOnUiThread(() ->
                    {
                        if (tvRawDiagnosticData != null)
                            tvRawDiagnosticData.setText(e.getMessage());
                    });
                    e.printStackTrace();
                }, diagnosticInterface));
    }

    private void ShowDiagnostic()
    {
        // Recording the current page lets the quit button return to the management page when
        // diagnostics were opened from there.
        previousViewIndex = vFlipper.getDisplayedChild();

        vFlipper.setDisplayedChild(1); // Shows the diagnostic second layout

        FontableTextView title = barView.findViewById(R.id.tvTitle);
        title.setText(R.string.TitleDiagnostic);
        barView.findViewById(R.id.tvLastLog).setVisibility(View.GONE);

        StartDiagnosticTask();

    }

    //Back
    public void SetDefaultView()
    {
        // Stops polling first so that returning to the main page never leaves the runnable posted,
        // and resets the return page to 0.
        StopDiagnosticTask();

        previousViewIndex = 0; // Shows the main layout
        vFlipper.setDisplayedChild(0); // Shows the main layout


        FontableTextView title = barView.findViewById(R.id.tvTitle);
        title.setText(R.string.TitleInfo);
        barView.findViewById(R.id.tvLastLog).setVisibility(View.GONE);
    }

    public void StartDiagnosticTask()
    {
        // The first request goes out one period later; removeCallbacks in StopDiagnosticTask
        // removes every pending post of this runnable.
        diagnosticHandler.postDelayed(diagnosticRunnable, DiagnosticRunnableDelay);
    }

    public void StopDiagnosticTask()
    {
        diagnosticHandler.removeCallbacks(diagnosticRunnable);
    }


    @Override
    public void onDestroy()
    {
        // Leaving the screen from the diagnostic page ends its polling.
        StopDiagnosticTask();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The unit is queried only while connected; otherwise the right text keeps whatever it
        // showed before.
        if (CommunicationsManager.getConnectionStatus())
            UpdateGUIFromLINK();
    }

    private void UpdateGUIFromLINK()
    {
        // Only the main page shows this text, so nothing is requested while another page is
        // displayed.
        if (vFlipper.getDisplayedChild() == 0)
        {
            // The template holds the three placeholders, which the replies below replace one by
            // one.
            String s = Tools.Concatenate("Actual preset in unit memory: ", loadedPreset, "\nApp. version: ", tableVersionNumber, "\n LINK software version: ", linkSoftwareVersion, "\n LINK hardware version: ", linkHardwareVersion).toString();
            mRightText = s;
            tvInfoRight.setText(s);

            // Request the preset name, the versions and the cycle count from the LINK,
            // the placeholders of the text are replaced as the answers come in
            CommunicationsManager.add(
                new Command(E_LINK_COMMAND.Comm_Receive_Preset_Name, e ->
                {
                    // On failure the preset placeholder becomes the error message, or "err" when
                    // it has none.
                    mRightText = mRightText.replace(loadedPreset, e.getMessage() != null ? e.getMessage() : "err");
                    mTmpPresetName = e.getMessage();
                }, result ->
                {
                    if (result != null)
                    {
                        String presetName = getStringFromBytes(result);
                        mRightText = mRightText.replace(loadedPreset, presetName);
                        mTmpPresetName = presetName;
                    }
                }),
                new Command(E_LINK_COMMAND.Comm_Receive_Software_Version_Number, e ->
                {
                    setLinkSoftwareVersionValue(e.getMessage());
                    UpdateLinkSoftwareVersion();
                }, result ->
                {
                    if (result != null)
                    {
                        StringBuilder versionText = new StringBuilder();
                        // Three 2-byte values are formatted as a dotted version: 1, 4 and 12 give
                        // "[1, 4, 12]", the brackets are stripped to "1, 4, 12", split on ", " and
                        // joined into "1.4.12".
                        String versionNumber = Arrays.toString(new int[]{getIntFromByteString(result, 0, 2), getIntFromByteString(result, 2, 2), getIntFromByteString(result, 4, 2)});
                        versionText.append(Joiner.on(".").join(Splitter.on(", ").split(versionNumber.substring(1, versionNumber.length() - 1))));
                        setLinkSoftwareVersionValue(versionText.toString());
                        UpdateLinkSoftwareVersion();
                    }
                }),
                new Command(E_LINK_COMMAND.Comm_Receive_Hardware_Version, e ->
                {
                    setLinkHardwareVersionValue(e.getMessage());
                    UpdateLinkHardwareVersion();
                    if (LinkBootloaderManager != null)
                        LinkBootloaderManager.validateLinkVersion(mainView);
                }, result ->
                {
                    if (result != null)
                    {
                        // The hardware version is the integer read from the reply; after storing
                        // it the bootloader manager checks the LINK version against the main view.
                        setLinkHardwareVersionValue(String.valueOf(getIntFromByteString(result)));
                        UpdateLinkHardwareVersion();
                        if (LinkBootloaderManager != null)
                            LinkBootloaderManager.validateLinkVersion(mainView);
                    }
                }),
                new Command(E_LINK_COMMAND.Comm_Receive_Cycles, e -> AppMainActivity.runOnUiThread(() ->
                {
                    if (tvCycle != null)
                    {
                        FragmentLayout.UpdatePresetName(mTmpPresetName);
                        tvInfoRight.setText(mRightText);
                        tvCycle.setText(e.getMessage());
                        tvCycle.setGravity(Gravity.CENTER);
                    }
                }), result ->
                {
                    if (result != null)
                    {
                        StringBuilder cycles = new StringBuilder();

                        // The count is read from four bytes; for 1523 the text is "1523 cycles",
                        // indexOfLength is 4, and only characters 0 to 4 get the 2.5 size factor.
                        cycles.append(getIntFromByteHexString(result, 0, 4));
                        int indexOfLength = cycles.length();
                        cycles.append(" cycles");
                        cyclesValue = cycles.toString();

                        SpannableString cyclesText = new SpannableString(cycles.toString());
                        ChangeSizeSingle(cyclesText, 0, indexOfLength, 2.5f);

                        AppMainActivity.runOnUiThread(() ->
                        {
                            if (tvCycle != null)
                            {
                                FragmentLayout.UpdatePresetName(mTmpPresetName);
                                // The right text and the preset name are pushed to the screen only
                                // here, so the preset and version replies appear once the cycles
                                // reply arrives.
                                UpdateRightInfoText(mRightText);
                                tvCycle.setText(cyclesText);
                            }

                        });

                    }
                }));
        }
    }

    private void UpdateLinkSoftwareVersion()
    {
        // Once replaced, the placeholder is gone, so later calls change nothing until
        // UpdateGUIFromLINK rebuilds the template.
        mRightText = mRightText.replace(linkSoftwareVersion, getLinkSoftwareVersionValue());
    }

    private void UpdateLinkHardwareVersion()
    {
        mRightText = mRightText.replace(linkHardwareVersion, getLinkHardwareVersionValue());
    }

    private void UpdateRightInfoText(String text)
    {
        // Applies DoTextFormatting through a SpannableString before showing the text.
        SpannableString s = new SpannableString(text);
        DoTextFormatting(s);
        tvInfoRight.setText(s);
    }

    public void updateBootloaderProgress()
    {
        // Posted to the main looper so it may be called from the thread sending the update.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Initialise the components references
                blTitleValue = viewBootloader.findViewById(R.id.tvTitle);
                if (blTitleValue != null)
                {
                    // The percentage is computed before the increment, so it shows the count so
                    // far; progress 50 with max 199 displays "25.13%".
                    float percentage = ((float) blProgressBar.getProgress() / blProgressBar.getMax()) * 100.0f;
                    blTitleValue.setText(String.format("%.2f%%", percentage));
                    blProgressBar.incrementProgressBy(1);
                }
            }
        });
    }

    public void bootLoadFinished(final boolean isBLE)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Initialise the components references
                blTitleValue = viewBootloader.findViewById(R.id.tvTitle);

                // Returns to the main page before the result is reported.
                SetDefaultView();

                if (blTitleValue != null)
                {
                    // Verify if the process has succeeded by comparing the progress with its maximum
                    if (isBLE)
                    {
                        // For BLE, success is reported without checking the progress bar.
                        FragmentLayout.actTitlesFragment.showDetails(0);
                        showMessage("BOOTLOADING SUCCESS");
                        setMode(E_AppMode.REGULAR);
                    }
                    else
                    {
                        // Otherwise success means the bar reached its maximum; with nblines 200
                        // the max is 199, so 199 progress calls are needed.
                        if  (blProgressBar.getProgress() == blProgressBar.getMax())
                        {
                            FragmentLayout.actTitlesFragment.showDetails(0);
                            showMessage("BOOTLOADING SUCCESS");
                            setMode(E_AppMode.REGULAR);
                        }
                        else
                        {
                            // On failure the fragment menu is enabled again and the bootloader is
                            // reset; an exception from the reset is only printed.
                            FragmentLayout.SetFragmentMenuEnabled(true);
                            showMessage("BOOTLOADING FAILED");
                            try
                            {
                                CommunicationsManager.resetBootloader();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // Runs at once on the calling thread, before the posted runnable above executes.
        setUpdatingLink(false, false);
    }

    public void ShowBootloader(String newVersionNumber, final int nblines)
    {
        // The bar title is set on the calling thread while the progress reset and page switch are
        // posted to the main looper.
        SpannableString updatingTitle = new SpannableString(Tools.Concatenate("Updating to ", newVersionNumber));
        DoTextFormatting(updatingTitle);

        FontableTextView title = barView.findViewById(R.id.tvTitle);
        title.setText(updatingTitle);
        barView.findViewById(R.id.tvLastLog).setVisibility(View.GONE);

        blTitleValue = viewBootloader.findViewById(R.id.tvTitle);
        blProgressBar = viewBootloader.findViewById(R.id.prgBar);

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                blTitleValue.setText("0.00%");
                blProgressBar.setProgress(0);
                // The maximum is nblines minus one, which is the progress count bootLoadFinished
                // requires for a non-BLE success.
                blProgressBar.setMax(nblines - 1);

                previousViewIndex = vFlipper.getDisplayedChild();
                vFlipper.setDisplayedChild(2); // Shows the Bootloader fragment
            }
        });
    }

    /**
     * Shows the management page with the last-log label visible and polling stopped; shipping
     * buttons are re-evaluated on each opening, so a mode change shows on the next visit.
     */
    private void ShowLinkManagement()
    {
        FontableTextView title = barView.findViewById(R.id.tvTitle);
        title.setText(AppMainActivity.getString(R.string.LINK_Management));
        FontableTextView tv = barView.findViewById(R.id.tvLastLog);
        tv.setVisibility(View.VISIBLE);

        StopDiagnosticTask();


        //READY FOR SHIPPING BUTTONS
        if (Tools.isSuperUser())
        {
            viewLinkManagementLayout.findViewById(R.id.btnReadyForShippingLink).setVisibility(View.VISIBLE);
            viewLinkManagementLayout.findViewById(R.id.btnReadyForShippingApp).setVisibility(View.VISIBLE);
        }
        else
        {
            viewLinkManagementLayout.findViewById(R.id.btnReadyForShippingLink).setVisibility(View.GONE);
            viewLinkManagementLayout.findViewById(R.id.btnReadyForShippingApp).setVisibility(View.GONE);
        }

        previousViewIndex = vFlipper.getDisplayedChild();
        vFlipper.setDisplayedChild(3); // Shows the LINK management 4th layout
    }

    public void ShowPreviousView()
    {
        // Only the management page is restored; any other recorded page, including the diagnostic
        // and bootloader pages, leads back to the main page.
        if (previousViewIndex == 3)
            ShowLinkManagement();
        else // Simple behaviour
            SetDefaultView();
    }

    /**
     * Opens the console directly when today's password is already valid or in super-user mode;
     * otherwise it asks through the password dialog.
     */
    private void ShowConfigurationConsole()
    {
        FragmentManager fm = getFragmentManager();
        passwordRequiredDialog = new PasswordRequiredDialog();
        Bundle args = new Bundle();

        Display display = ((WindowManager) AppMainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Parameterize the dialog box (size and all)
        args.putString("PasswordRequired", "");
        args.putInt(getString(R.string.ARGS_POS_X), 0);
        args.putInt(getString(R.string.ARGS_POS_Y), 20);
        args.putInt(getString(R.string.ARGS_WIDTH), width - 0);
        args.putInt(getString(R.string.ARGS_HEIGHT), Math.round(height * 0.25f));
        args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);
        args.putInt(AppMainActivity.getString(R.string.ARGS_INPUT_TYPE), 16);

        passwordRequiredDialog.setArguments(args);

        if (PasswordManager.isPasswordValidForTheDay() || isSuperUser())
        {
            LoadConfigurationConsole();
        }
        else
        {
            // We show the dialog
            passwordRequiredDialog.show(fm, "dialog");

            // After clicking on something
            passwordRequiredDialog.setOnDismissDialogEventListener(
                    (isValidPassword)
                            ->
                    {
                        String enteredPassword = passwordRequiredDialog.etPassword.getText().toString();

                        if (PasswordManager.isValid(enteredPassword))
                        {
                            LoadConfigurationConsole();
                        }
                        else if (passwordRequiredDialog.IsPasswordNotEmpty())
                        {
                            showMessage("Wrong Password");
                        }
                    });
        }
    }


    private void LoadConfigurationConsole()
    {
        FontableTextView title = barView.findViewById(R.id.tvTitle);
        title.setText(AppMainActivity.getString(R.string.BTN_Configuration_Console));
        barView.findViewById(R.id.tvLastLog).setVisibility(View.GONE);

        // Recorded for completeness, though ShowPreviousView only acts specially on the value 3.
        previousViewIndex = vFlipper.getDisplayedChild();
        vFlipper.setDisplayedChild(4); // Shows the configuration console 5th layout

        InitConfigurationConsole();
    }


    private void InitConfigurationConsole()
    {
        // Each opening starts a fresh buffer holding just the prompt, and replaces the key
        // listener set by an earlier opening.
        mConfigurationConsole.setText("");

        // To show the keyboard
        final InputMethodManager imm = (InputMethodManager) AppMainActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        sbConfigurationConsole = new StringBuilder(">"); // We equips ourselves

        mConfigurationConsole.setText(sbConfigurationConsole);

        etCommand.setOnKeyListener((v, keyCode, event) ->
        {
            // Only the key-down of Enter sends; every other key, including Enter's key-up, falls
            // through to the text field.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                // The typed text is sent as bytes and its reply is handled by
                // ConfigurationConsoleListenerInterface.
                CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_SendConfigurationCommand, etCommand.getText().toString().getBytes(), ConfigurationConsoleListenerInterface));

                sbConfigurationConsole.append(etCommand.getText().toString()); // Display the command you sent
                sbConfigurationConsole.append(System.getProperty("line.separator")); // and a new line
                sbConfigurationConsole.append(">");
                // This loop trims while the line count reaches maxLines minus one, one line
                // earlier than the reply listener does.
                while (mConfigurationConsole.getLineCount() >= mConfigurationConsole.getMaxLines() - 1) // Our buffer is full
                {
                    sbConfigurationConsole.delete(0, sbConfigurationConsole.indexOf(">", 1));
                    mConfigurationConsole.setText(sbConfigurationConsole);
                }
                mConfigurationConsole.setText(sbConfigurationConsole); // Set the new view
                mScrollView.fullScroll(View.FOCUS_DOWN); // Focus on more recent events

                etCommand.setText(""); // Empty the typed command buffer

                return true; // Consume the event
            }

            return false; // If there is any other character, leave
        });

        // Makes the textbox focused
        etCommand.requestFocus(); // Needed to consume the keystrokes
        // Focus must be requested first so the forced soft keyboard types into etCommand.
        imm.showSoftInput(etCommand, InputMethodManager.SHOW_FORCED);

        ResizeConsoleView(false); // By default, the view leaves room for the keyboard
    }

    /**
     * True stretches the scroller to the whole page; false fixes it at 220 pixels; layout is
     * reapplied only when the height actually changes.
     */
    private void ResizeConsoleView(boolean alsoHideKeyboard)
    {
        ViewGroup.LayoutParams params = mScrollView.getLayoutParams();
        if (alsoHideKeyboard)
        {
            if (params.height != ViewGroup.LayoutParams.MATCH_PARENT)
            {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT; // Take up the whole page
                mScrollView.setLayoutParams(params);
                mScrollView.fullScroll(View.FOCUS_DOWN); // Focus on more recent events
            }
        }
        else
        {
            if (params.height != 220) // Otherwise, the text is longer than the keyboard itself
            {
                params.height = 220; // Fixed height above the keyboard
                mScrollView.setLayoutParams(params);
                mScrollView.fullScroll(View.FOCUS_DOWN); // Focus on more recent events
            }
        }
    }
}
