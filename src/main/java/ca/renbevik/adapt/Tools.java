/*
 * Static hub for a Bluetooth-connected device app. It holds shared state such as the main
 * activity, the Bluetooth link, the command table and the last reported device mode, and it offers
 * helpers for text styling, dialogs, asset copying, log export and version parsing. Init must run
 * first with the main activity, because nearly every method reads AppMainActivity, and several
 * also read bluetoothLink or the title view that Init stores. Device replies arrive through
 * listeners on Command objects queued on CommunicationsManager. The homing listeners poll by
 * re-queuing their own command, report to the single PresetCallback and set homingSuccess. The
 * mode listener restyles the action bar and can raise a warning dialog. Toasts and action-bar
 * title changes are posted through runOnUiThread, so they can be requested from background
 * threads.
 */
package ca.renbevik.adapt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Layout;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AlignmentSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ca.renbevik.adapt.Bluetooth.BluetoothDeviceView;
import ca.renbevik.adapt.Bluetooth.BluetoothLink;
import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.DataListenerInterface;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.Comm.ExceptionHandler;
import ca.renbevik.adapt.Components.CustomTypefaceSpan;
import ca.renbevik.adapt.Dialog.BigWarningDialog;
import ca.renbevik.adapt.Dialog.BluetoothListDialog;
import ca.renbevik.adapt.Dialog.VideoPlayerDialog;
import ca.renbevik.adapt.Utils.BLELogsManager;
import ca.renbevik.adapt.Utils.LinkBootloaderManager;
import ca.renbevik.adapt.Utils.LogsManager;
import ca.renbevik.adapt.VideoTutorial.ETutorialVideoType;
import ca.renbevik.adapt.fragment.FragmentLayout;
import ca.renbevik.adapt.fragment.InfoFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;

import static android.graphics.Typeface.BOLD;
import static ca.renbevik.adapt.Comm.E_LINK_COMMAND.*;

public class Tools {

    /**
     * Command table built by InitGlobalCommands during Init and keyed by command type. The homing
     * listeners look their own entry up here to re-queue it, so the map is null until Init has
     * run.
     */
    public static Map<E_LINK_COMMAND,Command> GlobalCommands;
    public static Activity AppMainActivity;
    public static LinkBootloaderManager LinkBootloaderManager;
    /**
     * Devices known to the app. setDeviceConnected flags an entry in place by its list position,
     * and nothing here clears the list.
     */
    public static ArrayList<BluetoothDeviceView> devicesList = new ArrayList<>();
    public static BluetoothLink bluetoothLink;
    public static File editedFile;

    private static ExceptionHandler generalExceptionHandler;
    /**
     * Current app mode, null until the first setMode call. setMode compares against it to skip
     * repeat calls, and isSuperUser reads it to choose the title prefix and the red bar.
     */
    private static E_AppMode m_CurrentUserMode;
    /**
     * Title view of the custom action bar, stored by Init only when the activity has an action
     * bar. The mode listener checks it for null before attaching or clearing its click handler.
     */
    private static TextView mTitleTextView;
    /**
     * True until the first mode change is handled, so the reduced-power warning also appears when
     * the first reported mode is outside A and B.
     */
    private static boolean m_isFirstMode = true;
    private static boolean m_isRequestingPermission;
    private static boolean updatingLink;
    /**
     * Numeric form of the software version, refreshed by setLinkSoftwareVersionValue. It is 0 when
     * the text holds no parseable number, and ZeroResetDevice compares it with 110.
     */
    private static int linkSoftwareVersionAsInteger;
    private static String linkSoftwareVersionValue;
    private static String linkHardwareVersionValue;
    /**
     * A fresh latch is made for each wait and is never counted down, so each await simply blocks
     * the calling thread for its full timeout.
     */
    private static CountDownLatch mWaitLatch;
    /**
     * Last toast shown, kept so showMessage can cancel it before showing the next one. It is only
     * touched inside runnables posted to the UI thread.
     */
    private static Toast toastAddress = null;
    /**
     * Single receiver for homing and preset-send events. Each use checks it for null, so events
     * are dropped while none is set.
     */
    private static PresetCallback listener;

    public static final String NEWLINE = System.getProperty("line.separator");
    public static final String NEWLINEDOUBLE = "\n\n";

    /**
     * Replaces any earlier listener; passing null stops the homing and preset callbacks.
     */
    public static void setPresetCallbacks(PresetCallback eventListener) {
        listener = eventListener;
    }

    ////////////////////////// COMMUNICATION ///////////////////////////////////////////////////////////////

    public static void Init(Activity p_AppMainActivity){

        //Storing Usable Resources into variables
        AppMainActivity = p_AppMainActivity;

        //Instantiating BluetoothLink (Base layer of Bluetooth Communication
        if (bluetoothLink == null)
            bluetoothLink = new BluetoothLink(AppMainActivity.getApplicationContext());

        //Setting up Action Bar and Storing Title Text View for Reference
        ActionBar actionBar = AppMainActivity.getActionBar();

        // Init must be called with the main activity before other methods. The Bluetooth link is
        // created only once, so a second Init keeps the existing link. When the activity has no
        // action bar, the custom title setup is skipped and mTitleTextView keeps its previous
        // value.
        if (actionBar != null) {
            //SETTING UP ACTION BAR
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            LayoutInflater inflator = AppMainActivity.getLayoutInflater();

            View customView = inflator.inflate(R.layout.custom_action_bar, null);
            mTitleTextView = customView.findViewById(R.id.action_bar_title);
            ImageView imgLogo = customView.findViewById(R.id.imgLogo);
            ViewGroup.LayoutParams layoutParamsLogo = imgLogo.getLayoutParams();
            // Logo and title are both sized to the theme's action bar height, which is 0 when the
            // theme does not define one.
            layoutParamsLogo.height = getActionBarHeight();
            imgLogo.setLayoutParams(layoutParamsLogo);
            ViewGroup.LayoutParams layoutParams = mTitleTextView.getLayoutParams();
            layoutParams.height = getActionBarHeight();
            mTitleTextView.setLayoutParams(layoutParams);
            actionBar.setCustomView(customView);
        }

        // Shared handler, handed out by getGeneralExceptionHandler, that prints the stack trace
        // and shows the exception message as a toast.
        generalExceptionHandler = e -> {

            e.printStackTrace();
            showMessage(e.getMessage());

        };

        // The command table is rebuilt on every Init, so each call replaces the map and all of its
        // Command objects.
        InitGlobalCommands();

        CommunicationsManager.setTryReconnectIfFail(true);
    }

    /**
     * Copies the bundled company presets into app storage. It needs Init first because it reads
     * AppMainActivity.
     */
    public static void SetupStorage(){

        SetupPresets();

    }

    /**
     * Path of the preset file that sendPreset reads; it must be set before sendPreset runs.
     */
    public static String presetPath;
    public static void setPresetPath(String presetPath) {
        Tools.presetPath = presetPath;
    }

    /**
     * Builds one payload from the preset at presetPath and queues it as a Comm_Send_Trames
     * command; progress and completion arrive later through that command's listener. When not
     * connected, only an error toast is shown. Each byte read becomes one char, so the payload
     * mirrors the file byte for byte apart from the inserted name.
     */
    public static void sendPreset() {
        if (CommunicationsManager.getConnectionStatus()) {

            StringBuilder stringBuilder = new StringBuilder();

            File file = new File(presetPath);

            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                int content;
                while ((content = fileInputStream.read()) != -1) {
                    stringBuilder.append((char) content);

                    // After the ninth character, the preset name padded with spaces to 15
                    // characters is spliced in. A longer name is kept whole, and a file shorter
                    // than nine bytes gets no name. Example: file bytes ABCDEFGHIJK with path
                    // /p/Demo.txt give ABCDEFGHI, then Demo plus 11 spaces, then JK. The length is
                    // 24 after the splice, so the check never matches again.
                    if(stringBuilder.length() == 9) {
                        stringBuilder.append(padRight(GetFileNameFromFilePath(presetPath),15));
                    }

                }

            } catch (IOException e) {
                // Nothing is sent of a file that could not be read.
                showMessage("Error reading file! :");
                return;
            }

            String s = stringBuilder.toString();

            CommunicationsManager.add(new Command(Comm_Send_Trames,s.getBytes(), (DataListenerInterface) rawData -> {

                if (rawData != null) {

                    // Byte 1 of each reply is the count sent so far and byte 2 is the total; both
                    // are read as signed bytes.
                    int current = rawData[1];
                    int total = rawData[2];

                    if (listener != null) {
                        listener.onPresetProgress(total,current);
                    }

                    // Matching counts mean the send is complete: the shown preset name is updated
                    // on the UI thread, a toast confirms, and onPresetFinish fires. Example:
                    // replies carrying 1/3, 2/3 and 3/3 report progress three times and finish
                    // once.
                    if (current == total) {

                        AppMainActivity.runOnUiThread(() -> FragmentLayout.UpdatePresetName(GetFileNameFromFilePath(presetPath)));
                        showMessage("Sent successfully!");

                        if (listener != null) {
                            listener.onPresetFinish();
                        }
                    }

                }
            }));

            // That's it just add to the queue and then you're done! :)

        } else {
            showMessage(AppMainActivity.getString(R.string.ERROR_CONNECTION_FAILED));
        }
    }

    /**
     * Fills GlobalCommands with one reusable Command per type. Both homing variants poll and
     * report the same way, but only Comm_Zero_Reset_With_Response also calls sendPreset
     * afterwards. The motor commands carry no listener, and the preset-name and mode commands
     * update the layout and the action bar.
     */
    private static void InitGlobalCommands() {

        GlobalCommands = new HashMap<>();
        GlobalCommands.put(

            Comm_Zero_Reset_With_Response_No_Preset,
            new Command(

                Comm_Zero_Reset_With_Response_No_Preset,
                (DataListenerInterface) rawData -> {
                    if (rawData != null) {
                        // Replies are decoded as trimmed UTF-8 and matched by letter. The checks
                        // run in the order P, S, F, N, so a reply holding several of these letters
                        // takes the first branch that matches.
                        String response = getStringFromBytes(rawData);
                        Log.d("RESPONSE FROM:", response);

                        if (response.contains("P")) {

                            Log.d("HOMING IN PROGRESS", "Homing is in progress please wait...");

                            try {

                                mWaitLatch = new CountDownLatch(1);
                                // While homing is in progress, the listener blocks for up to 250
                                // ms and then queues the same Command again, so the device is
                                // polled until it answers with something other than P. An
                                // interruption skips the re-queue, which ends the polling.
                                mWaitLatch.await(250, TimeUnit.MILLISECONDS);
                                CommunicationsManager.add(GlobalCommands.get(Comm_Zero_Reset_With_Response_No_Preset));

                            } catch (Exception e) {
                                Log.d("DEBUG", "Error waiting for connection");
                            }

                        } else if (response.contains("S")) {

                            if (listener != null) {
                                listener.onHomingSuccess();
                            }

                            Log.d("HOMING SUCCESS", "Homing is successful");

                            // homingSuccess becomes true after S and after a reply containing none
                            // of the four letters, and false after F or N.
                            homingSuccess = true;

                        } else if (response.contains("F")) {

                            if (listener != null) {
                                listener.onHomingFailed();
                            }

                            Log.d("HOMING FAILED", "Homing failed...");
                            homingSuccess = false;

                        } else if (response.contains("N")) {
                            Log.d("HOMING NOT STARTED", "Homing not started / not at home...");

                            if (listener != null) {
                                listener.onHomingFailed();
                            }

                            homingSuccess = false;

                        } else {

                            // Any other reply is taken as an acknowledgement that homing began: it
                            // counts as success, and the listener receives the text Homing ACK.
                            Log.d("HOMING BT STD", "Homing started.");
                            if(listener != null) {
                                listener.onHomingText("Homing ACK");
                            }
                            homingSuccess = true;
                        }

                    }
                }
            )
        );

        // Same polling and outcomes as the command above, except that a success or an
        // acknowledgement also starts sendPreset when the preset screen is showing.
        GlobalCommands.put(
            Comm_Zero_Reset_With_Response, new
            Command(

                Comm_Zero_Reset_With_Response, (DataListenerInterface) rawData -> {

                    if (rawData != null) {
                        String response = getStringFromBytes(rawData);
                        Log.d("RESPONSE FROM:", response);

                        if (response.contains("P")) {

                            Log.d("HOMING IN PROGRESS", "Homing is in progress please wait...");
                            try {
                                mWaitLatch = new CountDownLatch(1);
                                mWaitLatch.await(250, TimeUnit.MILLISECONDS);

                                CommunicationsManager.add(GlobalCommands.get(Comm_Zero_Reset_With_Response));

                            } catch (Exception e) {
                                Log.d("DEBUG", "Error waiting for connection");
                            }

                        } else if (response.contains("S")) {

                            if (listener != null) {
                                listener.onHomingSuccess();
                            }

                            Log.d("HOMING SUCCESS", "Homing is successful");
                            homingSuccess = true;

                            // The preset is sent after homing only while presetFragment exists and
                            // is visible; otherwise homing ends with no transfer.
                            if (FragmentLayout.presetFragment != null && FragmentLayout.presetFragment.isVisible()) {
                                sendPreset();
                            }

                        } else if (response.contains("F")) {

                            if (listener != null) {
                                listener.onHomingFailed();
                            }
                            Log.d("HOMING FAILED", "Homing failed...");
                            homingSuccess = false;

                        } else if (response.contains("N")) {

                            Log.d("HOMING NOT STARTED", "Homing not started / not at home...");

                            if (listener != null) {
                                listener.onHomingFailed();
                            }
                            homingSuccess = false;

                        } else {

                            Log.d("HOMING BT STD", "Homing started.");

                            if (listener != null) {
                                listener.onHomingText("Homing ACK");
                            }
                            homingSuccess = true;

                            if (FragmentLayout.presetFragment != null && FragmentLayout.presetFragment.isVisible()) {
                                sendPreset();
                            }

                        }

                    }

                }

            )
        );
        // Motor moves are queued without a listener, so any reply to them is not handled here.
        GlobalCommands.put(
                Comm_Motor_Travel_Backward,new
                Command(

                        Comm_Motor_Travel_Backward
                )

        );
        GlobalCommands.put(
                Comm_Motor_Travel_Forward,new
                Command(

                        Comm_Motor_Travel_Forward
                )

        );
        GlobalCommands.put(
                Comm_Motor_Pivot_Inward, new
                Command(

                        Comm_Motor_Pivot_Inward
                )

        );
        GlobalCommands.put(
                Comm_Motor_Pivot_Outward, new
                Command(

                        Comm_Motor_Pivot_Outward
                )

        );
        GlobalCommands.put(
                Comm_Motor_Tilt_Down, new
                Command(

                        Comm_Motor_Tilt_Down
                )

        );
        GlobalCommands.put(
                Comm_Motor_Tilt_Up, new
                Command(

                        Comm_Motor_Tilt_Up
                )

        );
        // The trimmed reply text becomes the shown preset name. This update is called directly,
        // not through runOnUiThread.
        GlobalCommands.put(
                Comm_Receive_Preset_Name, new
                Command(

                        Comm_Receive_Preset_Name,
                        (DataListenerInterface) rawData -> {

                            if (rawData != null){
                                String presetName = getStringFromBytes(rawData);
                                FragmentLayout.UpdatePresetName(presetName);
                            }
                        }

                )

        );
        // Reacts to the device's mode byte by choosing a title and a bar gradient per mode letter,
        // and raises the reduced-power warning when leaving A or B.
        GlobalCommands.put(
                Comm_ReceiveCurrentMode, new
                Command(

                        Comm_ReceiveCurrentMode,
                        (DataListenerInterface) rawData -> {
                            if (rawData != null) {
                                // Nothing happens unless the byte differs from the last one
                                // handled, so repeated reports of the same mode leave the UI
                                // alone. setMode resets PreviousLinkMode to -1 to force the next
                                // report through.
                                if (PreviousLinkMode != rawData[0]) {

                                    //Tapping the title shows the reduced power mode warning
                                    if(mTitleTextView != null) {
                                        // Tapping the title reopens the reduced-power warning.
                                        // Cases A and B below remove this handler again, so it
                                        // stays only for C, D, E and unknown letters.
                                        mTitleTextView.setOnClickListener(v -> ShowBigWarning(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_REDUCED_POWER_MODE), null));
                                    }

                                    //Determine if Previous mode was Manual or Auto beforehand
                                    boolean wasModeManualAuto = PreviousLinkMode == 'A' || PreviousLinkMode == 'B';

                                    //Determine if Current Mode is Manual or Auto
                                    boolean isModeManualAuto = rawData[0] == 'A' || rawData[0] == 'B';

                                    // Recorded before the UI work, so the next report is compared
                                    // against this one.
                                    PreviousLinkMode = rawData[0];

                                    // Blue is the fallback gradient; the default case keeps it
                                    // without reassigning.
                                    Drawable modeDrawable = AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_blue);
                                    String modeTitle;

                                    // A and B use the blue bar, while C, D and E use the
                                    // reduced-power gradient; any other byte gives an empty title
                                    // on blue.
                                    switch ((char) rawData[0]) {

                                        case 'A':
                                            if (mTitleTextView != null) {
                                                mTitleTextView.setOnClickListener(null);
                                            }
                                            modeTitle = AppMainActivity.getResources().getString(R.string.ReducedPowerModeAuto);
                                            modeDrawable = AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_blue);
                                            break;

                                        case 'B':
                                            if (mTitleTextView != null) {
                                                mTitleTextView.setOnClickListener(null);
                                            }
                                            modeTitle = AppMainActivity.getResources().getString(R.string.ReducedPowerModeManual);
                                            modeDrawable = AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_blue);
                                            break;

                                        case 'C':
                                            modeTitle = AppMainActivity.getResources().getString(R.string.ReducedPowerModeStartEndSequence);
                                            modeDrawable = AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_reduced_power_mode);
                                            break;

                                        case 'D':
                                            modeTitle = AppMainActivity.getResources().getString(R.string.ReducedPowerModeStartSequence);
                                            modeDrawable = AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_reduced_power_mode);
                                            break;

                                        case 'E':
                                            modeTitle = AppMainActivity.getResources().getString(R.string.ReducedPowerModeEndSequence);
                                            modeDrawable = AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_reduced_power_mode);
                                            break;

                                        default:
                                            modeTitle = "";
                                            break;
                                    }

                                    // In super-user mode the title is the super-user title, a dash
                                    // and the mode title, always on the red gradient. Otherwise
                                    // the mode title is shown with its own gradient. Example: mode
                                    // C as super user shows the super-user title, " - " and the
                                    // start/end sequence title, in red.
                                    setActionBar(isSuperUser() ? Concatenate(AppMainActivity.getResources().getString(R.string.SuperUserModeTitle), " - ", modeTitle).toString() : modeTitle,
                                            isSuperUser() ? AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_red) : modeDrawable);

                                    //Show Big Warning when leaving Manual/Auto mode (Starting Sequence to Power Link)
                                    if ((wasModeManualAuto || m_isFirstMode) && !isModeManualAuto && !getIsRequestingPermission()) {
                                        // Shown when the mode moves from A or B, or is the first
                                        // one handled, into a mode other than A and B, and no
                                        // permission request is under way. Example: A then C
                                        // warns; C then D does not; A then B does not.
                                        ShowBigWarning(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_REDUCED_POWER_MODE), null);
                                    }

                                    //Track First Mode Entry
                                    m_isFirstMode = false;

                                }
                            }

                    }

            )

        );

    }

    /**
     * Pass-through that starts CommunicationsManager; connectToDevice calls it once a connection
     * is open.
     */
    public static void InitConnections(){

        CommunicationsManager.Init();

    }

    public static void startNewActivity(String packageName){

        Context context = AppMainActivity.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent == null) {
            // Bring user to the market or let them choose an app?
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));

        }

        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    ////////////////////////// BOOTLOADER ///////////////////////////////////////////////////////////////

    public static String getSoftwareVersionNumberAsString(String softwareVersion,boolean includeDecimal){

        // A trailing .cyacd (in any case) and any directory part are stripped first; other names
        // are used as given.
        softwareVersion = getFileBaseName(softwareVersion);

        // Takes the text from one character before the first dot. Example: X1.25.cyacd becomes
        // X1.25, then 1.25 with includeDecimal or 125 without it. A name with no dot gives an
        // empty string.
        return (softwareVersion.contains(".") ? includeDecimal ? softwareVersion.substring(softwareVersion.indexOf(".") - 1) : softwareVersion.substring(softwareVersion.indexOf(".") - 1).replace(".", "") : "");
    }

    /**
     * Same extraction on the stored software version text, always without the dot. It returns "0"
     * when the text is null or has no dot, so setLinkSoftwareVersionValue then parses 0.
     */
    private static String getSoftwareVersionNumberAsString() {

        String softwareString = linkSoftwareVersionValue;
        return (softwareString != null && softwareString.contains(".") ? softwareString.substring(softwareString.indexOf(".") - 1).replace(".", "") : "0");
    }

    /**
     * FilenameUtils.getBaseName drops both the directory part and the last extension, so
     * /a/b/X1.25.cyacd becomes X1.25.
     */
    public static String getFileBaseName(String softwareVersion){

        if (softwareVersion.toLowerCase().endsWith(".cyacd")){
            softwareVersion = FilenameUtils.getBaseName(softwareVersion);
        }
        return softwareVersion;
    }

    /**
     * Refreshes the firmware files in the bootloader folder from the link_update assets, then
     * creates LinkBootloaderManager. Init must have run first, because the manager is built from
     * bluetoothLink's connection.
     */
    public static void SetupBootloaderFiles(){

        AssetManager assetManager = AppMainActivity.getResources().getAssets();

        //Write every file name into a buffer for looping
        String[] files = null;

        try {

            // If the asset list cannot be read, a toast is shown and nothing is copied, but old
            // files are still deleted and the manager is still created.
            files = assetManager.list("link_update");

        } catch (Exception e) {

            showMessage(e.getMessage());

        }

        File root = AppMainActivity.getExternalFilesDir(null);
        String outputRoot = Tools.Concatenate(root.getPath(), "/", AppMainActivity.getString(R.string.AdaptBootloaderFolder), "/").toString();

        File directory = new File(outputRoot);

        // Only .cyacd files whose names start with an upper-case D or U are removed before
        // copying; the extension test ignores case, the prefix test does not.
        File[] filesToDelete = directory.listFiles(pathname -> {
            return pathname.getName().toLowerCase().endsWith(".cyacd") && (pathname.getName().startsWith("D") || pathname.getName().startsWith("U"));
        });

        if (filesToDelete != null && filesToDelete.length > 0) {

            for (File fileToDelete :
                    filesToDelete) {

                fileToDelete.delete();

            }

        }

        // Each asset is copied in 128 KB chunks and overwrites any file of the same name. A
        // failure on one file shows its message, and the loop moves on to the next.
        if (files != null) {

            for(String filename : files) {

                String outputPath = Tools.Concatenate(root.getPath(), "/", AppMainActivity.getString(R.string.AdaptBootloaderFolder), "/", filename).toString();

                try {
                    File outputFile = new File(outputPath);
                    if (!outputFile.getParentFile().exists()) {
                        outputFile.getParentFile().mkdirs();
                    }

                    InputStream inputStream;
                    inputStream = assetManager.open("link_update/" + filename);

                    OutputStream outputStream;
                    outputStream = new FileOutputStream(outputPath);

                    //Reading from input stream, and write to output stream
                    byte[] buffer = new byte[128 * 1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {

                    showMessage(e.getMessage());

                }

            }

        }

        // A new manager is created on every call, replacing any earlier one, using the current
        // connection's BLE flag and the shared BLE manager.
        LinkBootloaderManager = new LinkBootloaderManager(bluetoothLink.bluetoothConnection.isBLE, BluetoothLink.mBluetoothLeManager);

    }


    ////////////////////////// TEXT FORMATTING & ANIMATIONS ////////////////////////////////////////////////

    public static void DoTextFormatting(SpannableString spannableString){

        // Every non-overlapping occurrence of each marker string from resources is covered by an
        // image span. The text stays in place, and the image is drawn over its range.
        String warningString = AppMainActivity.getString(R.string.WarningIconToTextBig);
        ArrayList<Integer> indexList = getTextIndexes(spannableString, warningString);

        for (int i = 0, l = indexList.size(); i < l; i++) {
            spannableString.setSpan(new ImageSpan(AppMainActivity, R.drawable.edit_intro_warning_white_icon, DynamicDrawableSpan.ALIGN_BASELINE),
                    indexList.get(i), indexList.get(i) + warningString.length(),
                    0);
        }

        String warningStringSmall = AppMainActivity.getString(R.string.WarningIconToText);
        indexList = getTextIndexes(spannableString, warningStringSmall);
        for (int i = 0, l = indexList.size(); i < l; i++) {
            spannableString.setSpan(new ImageSpan(AppMainActivity, R.drawable.edit_intro_warning_small_yellow_icon, DynamicDrawableSpan.ALIGN_BASELINE),
                    indexList.get(i), indexList.get(i) + warningStringSmall.length(),
                    0);
        }

        // The folio marker receives the status-bar icon in the same way.
        String adaptFolioIconString = AppMainActivity.getString(R.string.AdaptFolioIcon);
        indexList = getTextIndexes(spannableString, adaptFolioIconString);
        for (int i = 0, l = indexList.size(); i < l; i++) {
            spannableString.setSpan(new ImageSpan(AppMainActivity, R.drawable.status_bar_adapt_folio_icon, DynamicDrawableSpan.ALIGN_BASELINE),
                    indexList.get(i), indexList.get(i) + adaptFolioIconString.length(),
                    0);
        }

        // Occurrences of the app title keep their text but take the typeface held in
        // FragmentLayout.linkTypeFace.
        String appTitleString = AppMainActivity.getString(R.string.App_Title);
        indexList = Tools.getTextIndexes(spannableString, appTitleString);

        for (int i = 0, l = indexList.size(); i < l; i++) {

            spannableString.setSpan(new CustomTypefaceSpan("", FragmentLayout.linkTypeFace), indexList.get(i), indexList.get(i) + appTitleString.length(), 0);

        }

    }

    /**
     * Bolds every non-overlapping occurrence of sourceString; if none is found, nothing changes.
     * sourceString must be non-empty, as getTextIndexes requires.
     */
    public static void SetToBold(SpannableString spannableString, String sourceString){

        ArrayList<Integer> indexList = getTextIndexes(spannableString, sourceString);
        for (int i = 0, l = indexList.size(); i < l; i++) {

            spannableString.setSpan(new StyleSpan(BOLD), indexList.get(i), indexList.get(i) + sourceString.length(), 0);

        }
    }

    /**
     * Colours each occurrence of sourceString with the given colour int.
     */
    public static void ChangeColor(SpannableString spannableString, String sourceString, int _color){

        ArrayList<Integer> indexList = getTextIndexes(spannableString, sourceString);
        for (int i = 0, l = indexList.size(); i < l; i++) {

            spannableString.setSpan(new ForegroundColorSpan(_color), indexList.get(i), indexList.get(i) + sourceString.length(), 0);

        }
    }

    /**
     * Scales each occurrence of sourceString relative to the surrounding text; for example, 1.5f
     * makes it half again as large.
     */
    public static void ChangeSize(SpannableString spannableString, String sourceString, float _proportion){

        ArrayList<Integer> indexList = getTextIndexes(spannableString, sourceString);

        for (int i = 0, l = indexList.size(); i < l; i++) {

            spannableString.setSpan(new RelativeSizeSpan(_proportion), indexList.get(i), indexList.get(i) + sourceString.length(), 0);

        }

    }

    /**
     * Aligns each occurrence of sourceString. An alignment span acts on whole paragraphs, so it
     * affects the paragraphs those ranges touch.
     */
    public static void ChangeAlignment(SpannableString spannableString, Layout.Alignment _alignment, String sourceString){

        ArrayList<Integer> indexList = getTextIndexes(spannableString, sourceString);

        for (int i = 0, l = indexList.size(); i < l; i++) {

            spannableString.setSpan(new AlignmentSpan.Standard(_alignment), indexList.get(i), indexList.get(i) + sourceString.length(), 0);

        }

    }

    /**
     * Searching the text for itself finds one match at 0, so this sets a single alignment span
     * over the whole string. An empty string would make getTextIndexes loop.
     */
    public static void ChangeAlignment(SpannableString spannableString, Layout.Alignment _alignment){

        ArrayList<Integer> indexList = getTextIndexes(spannableString, spannableString.toString());
        for (int i = 0, l = indexList.size(); i < l; i++) {

            spannableString.setSpan(new AlignmentSpan.Standard(_alignment), indexList.get(i), indexList.get(i) + spannableString.toString().length(), 0);

        }

    }

    /**
     * Scales one range given by a start and a length. size is a character count, so start 4 with
     * size 3 covers characters 4 to 6.
     */
    public static void ChangeSizeSingle(SpannableString spannableString, int startInd, int size, float _proportion){

        spannableString.setSpan(new RelativeSizeSpan(_proportion), startInd, startInd+size, 0);

    }

    /**
     * Returns the start of each non-overlapping match, scanning left to right and resuming after
     * the end of the previous match. Example: aaaa searched for aa gives 0 and 2, not 0, 1 and 2.
     * sourceString must be non-empty, because an empty string matches at the same offset on every
     * pass and the loop never ends.
     */
    private static ArrayList<Integer> getTextIndexes(SpannableString spannableString, String sourceString) {
        ArrayList<Integer> indexList = new ArrayList<>();

        int offSet = 0;
        int i=0;
        while (i != -1) {
            i = spannableString.toString().indexOf(sourceString, offSet);
            if (i != -1) {
                offSet = i + sourceString.length();
                indexList.add(i);
            }
        }

        return indexList;
    }

    /**
     * Resolves the theme's actionBarSize into pixels for the current display; the result is 0 when
     * the theme lacks that attribute.
     */
    public static int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (AppMainActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,AppMainActivity.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }
///////////////////////////// VIDEO TUTORIAL ////////////////////////////////////////////////////////////

    public static void ShowTutorial(String fileName, ETutorialVideoType videoType, View clickedView){
        // Default entry point: a non-modal panel beside the clicked view.
        ShowTutorial(fileName, videoType, clickedView, false, false);
    }

    /**
     * Used by the warning dialogs' tutorial buttons, which pass takeWholeScreen as true.
     */
    private static void ShowTutorial(String fileName, ETutorialVideoType videoType, View clickedView, boolean takeWholeScreen){
        ShowTutorial(fileName, videoType, clickedView, takeWholeScreen, false);
    }

    /**
     * Builds the VideoPlayerDialog's position and size arguments from the screen size, then shows
     * the dialog.
     */
    private static void ShowTutorial(String fileName, ETutorialVideoType videoType, View clickedView, boolean takeWholeScreen, boolean isModal){
        FragmentManager fm = AppMainActivity.getFragmentManager();

        VideoPlayerDialog videoPlayerDialog = new VideoPlayerDialog();

        Bundle args = new Bundle();

        //Get Display
        WindowManager wm = (WindowManager) AppMainActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int dialogWidth = size.x;
        int dialogHeight = size.y;

        int[] location = new int[2];

        if (clickedView != null) clickedView.getLocationOnScreen(location);

        //Send Tutorial Name
        if (fileName.equals(AppMainActivity.getString(R.string.PLAY_ALL_FIRST_OPEN))){

            // The first-open key is mapped to the file name PlayAll, and accepting that video
            // opens the first-boot warning with accept enabled. Every other name is passed through
            // unchanged.
            args.putString("VideoFileName", "PlayAll");

            videoPlayerDialog.setOnDismissDialogEventListener(enumResult -> {

                switch (enumResult){

                    case ACCEPT:
                        ShowBigWarning(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_APP_NOT_PREVIOUSLY_BOOTED_ACCEPT_ENABLED), null);

                        break;
                }

            });

        } else {

            args.putString("VideoFileName", fileName);

        }

        //Send Tutorial Type
        args.putInt("VideoType", videoType.getType());

        // The side panel starts at the clicked view's x, below the action bar, and extends to the
        // right edge. Example: on a 1920x1200 screen with the view at x 400, a 112 action bar and
        // a 48 status bar, the panel is at x 400, y 112, with width 1520 and height 1040. With no
        // view, x is 0.
        if (!takeWholeScreen){

            //Send X Position
            args.putInt(AppMainActivity.getString(R.string.ARGS_POS_X), location[0]);

            //Send Y Position
            args.putInt(AppMainActivity.getString(R.string.ARGS_POS_Y), getActionBarHeight());

            //Send Width
            args.putInt(AppMainActivity.getString(R.string.ARGS_WIDTH), dialogWidth - location[0]);

            //Send Height
            //Subtract the 2 heights to compensate for both of them.
            args.putInt(AppMainActivity.getString(R.string.ARGS_HEIGHT), dialogHeight - getActionBarHeight() - getStatusBarHeight());

        } else {


            //Send X Position
            args.putInt(AppMainActivity.getString(R.string.ARGS_POS_X), 0);

            //Send Y Position
            args.putInt(AppMainActivity.getString(R.string.ARGS_POS_Y), 0);

            //Send Width
            args.putInt(AppMainActivity.getString(R.string.ARGS_WIDTH), dialogWidth);

            //Send Height
            //Subtract the status bar height to compensate for it.
            args.putInt(AppMainActivity.getString(R.string.ARGS_HEIGHT), dialogHeight - getStatusBarHeight());

        }

        //Is Modal
        args.putBoolean(AppMainActivity.getString(R.string.ARGS_MODAL), isModal);

        //Send DimAmount
        args.putFloat(AppMainActivity.getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);

        videoPlayerDialog.setArguments(args);
        videoPlayerDialog.show(fm, "dialog");
    }


////////////////////////// MISC TOOLS //////////////////////////////////////////////////////////////////

    public static int FindIndexThatContains(ArrayList<String> strArray, String searchString, boolean ignoreMaxMinIssues){

        // Returns the first index whose string contains searchString, or -1 if none does; with
        // ignoreMaxMinIssues both sides are lower-cased first. Example: Alpha and beta searched
        // for ALP give 0 with the flag and -1 without it.
        int index = -1;

        for (int i = 0, l = strArray.size(); index == -1 && i < l; i++)
            if ((ignoreMaxMinIssues ? strArray.get(i).toLowerCase().indexOf(searchString.toLowerCase()) : strArray.get(i).indexOf(searchString)) != -1)
                index = i;

        return index;

    }

    /**
     * Extension of the absolute path, dot included, such as .txt; null when the path has no dot.
     */
    public static String getExtension(File file){
        return getExtension(file.getAbsolutePath());
    }

    private static String getExtension(String uri) {
        String extension = null;

        // The last dot anywhere in the path is used, so /a.b/c yields .b/c.
        int dot = uri.lastIndexOf(".");
        if (dot != -1) {
            extension = uri.substring(dot);
        }
        return extension;
    }

    /**
     * A name is valid when, without its extension, it has at most 15 characters and each character
     * lies between 0x20 and 0x7F. Preset_01.txt passes; a 16-character name fails.
     */
    public static boolean ValidateNameFile(String nameFile) {
        nameFile = RemoveExtension(nameFile);

        // Fifteen is also the width that sendPreset pads preset names to.
        if ((nameFile.length()) > 15) {

            return false;

        } else {

            //Check for weird characters

            for (char singleCharacter : nameFile.toCharArray()) {

                if (singleCharacter < 0x20 || singleCharacter > 0x7F)
                    return false;

            }

            return true;

        }
    }

    private static String RemoveExtension(String strToRemoveString)
    {
        String extension = getExtension(strToRemoveString);

        if (extension != null && !extension.isEmpty()) {

            // String.replace removes every occurrence of the extension text, not just the last
            // one, so a.x.x becomes a.
            return strToRemoveString.replace(extension,"");

        } else {

            return strToRemoveString;

        }
    }

    /**
     * Company presets folder under the app's external files directory, created if missing. A
     * failed mkdirs is not reported, and the File is returned either way.
     */
    public static File GetCompanyPresetsDirectory(){

        String adaptPresetsPath = Concatenate(AppMainActivity.getExternalFilesDir(null).getPath(),"/", AppMainActivity.getString(R.string.AdaptPresetsFolderCompany),"/").toString();
        File adaptPresetsDirectory = new File(adaptPresetsPath);

        if (!adaptPresetsDirectory.exists()) adaptPresetsDirectory.mkdirs();

        return adaptPresetsDirectory;

    }

    /**
     * Same as above, for the custom presets folder.
     */
    public static File GetCustomPresetsDirectory(){

        String adaptPresetsPath = Concatenate(AppMainActivity.getExternalFilesDir(null).getPath(), "/", AppMainActivity.getString(R.string.AdaptPresetsFolderCustom), "/").toString();
        File adaptPresetsDirectory = new File(adaptPresetsPath);

        if (!adaptPresetsDirectory.exists()) adaptPresetsDirectory.mkdirs();

        return adaptPresetsDirectory;

    }

    public static ExceptionHandler getGeneralExceptionHandler(){
        return generalExceptionHandler;
    }

    /**
     * Unless isSilent is set, true pauses the command queue, and false resumes it and schedules
     * the start commands again with 2000L. The flag is stored in both cases, so a silent call only
     * records it.
     */
    public static void setUpdatingLink(boolean updatingLink, boolean isSilent) {

        if (!isSilent) {
            if (updatingLink) {
                CommunicationsManager.pause();
            } else {
                CommunicationsManager.resume();
                FragmentLayout.InitStartCommands(2000L);
            }
        }

        Tools.updatingLink = updatingLink;

    }

    public static boolean getUpdatingLink() {
        return updatingLink;
    }

    /**
     * Counts lines by reading the file to the end. Returns -1 when the file cannot be opened or
     * read, and 0 for an empty file.
     */
    public static int getFileLineCount(String path) {

        int lineCount;

        try {

            BufferedReader reader = new BufferedReader(new FileReader(path));
            lineCount = 0;
            while (reader.readLine() != null) lineCount++;
            reader.close();

        } catch (IOException e) {

            e.printStackTrace();
            lineCount = -1;

        }

        return lineCount;

    }

    /**
     * Copies every asset under company_presets into the company presets folder in 128 KB chunks,
     * overwriting files of the same name. A failed file shows a toast, and the rest are still
     * copied.
     */
    private static void SetupPresets(){

        AssetManager assetManager = AppMainActivity.getResources().getAssets();

        //Write every file name into a buffer for looping
        String[] files = null;

        try {

            files = assetManager.list("company_presets");

        } catch (Exception e) {

            showMessage(e.getMessage());

        }

        if (files != null) {

            for(String filename : files) {

                String outputPath = Concatenate(AppMainActivity.getExternalFilesDir(null).getPath(), "/", AppMainActivity.getString(R.string.AdaptPresetsFolderCompany), "/", filename).toString();

                try {
                    File outputFile = new File(outputPath);
                    if (!outputFile.getParentFile().exists()) {
                        outputFile.getParentFile().mkdirs();
                    }

                    InputStream inputStream;
                    inputStream = assetManager.open("company_presets/"+filename);

                    OutputStream outputStream;
                    outputStream = new FileOutputStream(outputPath);

                    //Reading from input stream, and write to output stream
                    byte[] buffer = new byte[128 * 1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {

                    showMessage(e.getMessage());

                }

            }

        }

    }
    //Present BigWarning Dialog
    public static void ShowBigWarning(String windowType, View clickedView) { ShowBigWarning(windowType, clickedView, false);}

    /**
     * Shows a BigWarningDialog inset from the screen edges, wires what its buttons do according to
     * windowType, and returns the dialog.
     */
    public static BigWarningDialog ShowBigWarning(String windowType, View clickedView, boolean isModal) {

        FragmentManager fm = AppMainActivity.getFragmentManager();
        BigWarningDialog newFragment = new BigWarningDialog();

        Bundle args = new Bundle();

        //Get Display
        WindowManager wm = (WindowManager) AppMainActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int dialogWidth = size.x;
        int dialogHeight = size.y;

        // Fixed insets: x 50, y 30, width reduced by 100, height reduced by 60 and the status bar.
        // Example: on a 1920x1200 screen with a 48 status bar, the dialog measures 1820 by 1092.
        int[] location = new int[2];

        if (clickedView != null) clickedView.getLocationOnScreen(location);

        //Send Window Type
        args.putString(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE), windowType);

        //Send X Position
        args.putInt(AppMainActivity.getString(R.string.ARGS_POS_X), 50);

        //Send Y Position
        args.putInt(AppMainActivity.getString(R.string.ARGS_POS_Y), 30);

        //Send Width
        args.putInt(AppMainActivity.getString(R.string.ARGS_WIDTH), dialogWidth-100);

        //Send Height
        args.putInt(AppMainActivity.getString(R.string.ARGS_HEIGHT), dialogHeight - 60 - getStatusBarHeight());

        //Is Modal
        args.putBoolean(AppMainActivity.getString(R.string.ARGS_MODAL), isModal);

        //Send DimAmount
        args.putFloat(AppMainActivity.getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);

        // windowType is compared against resource strings; a type with no branch below gets no
        // dismiss listener.
        newFragment.setArguments(args);
        newFragment.show(fm, "dialog");

        // For the edit and preset warnings, declining returns to the first entry of the titles
        // list through showDetails(0).
        if (windowType.equals(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_EDIT))) {

            newFragment.setOnDismissDialogEventListener(enumResult -> {

                switch (enumResult) {
                    case DECLINE:
                        FragmentLayout.actTitlesFragment.showDetails(0);
                        break;

                    // Watching the tutorial first reopens the same warning, then opens the
                    // full-screen tutorial after it.
                    case WATCH_TUTORIAL:
                        ShowBigWarning(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_EDIT), clickedView);
                        ShowTutorial("PlayAllEdit", ETutorialVideoType.LINKIT, clickedView, true);
                        break;
                }

            });

        } else if (windowType.equals(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_PRESET))){

            newFragment.setOnDismissDialogEventListener(enumResult -> {

                switch (enumResult) {
                    case DECLINE:
                        FragmentLayout.actTitlesFragment.showDetails(0);
                        break;

                    case WATCH_TUTORIAL:
                        ShowBigWarning(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_PRESET), clickedView);
                        ShowTutorial("10_reset.mp4", ETutorialVideoType.LINKIT, clickedView, true);
                        break;
                }

            });

        } else if (windowType.equals(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_DEPRECATED))){

            // The deprecated and update warnings both start the firmware update on accept, using
            // the LinkBootloaderManager created by SetupBootloaderFiles.
            newFragment.setOnDismissDialogEventListener(enumResult -> {

                switch (enumResult) {
                    case ACCEPT:
                        LinkBootloaderManager.updateLinkToPreviouslySelectedVersion();
                        break;
                    case WATCH_TUTORIAL:
                        ShowBigWarning(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_DEPRECATED), clickedView);
                        ShowTutorial("10_reset.mp4", ETutorialVideoType.LINKIT, clickedView, true);
                        break;
                }

            });

        } else if (windowType.equals(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_UPDATE))){

            newFragment.setOnDismissDialogEventListener(enumResult -> {

                switch (enumResult){
                    case ACCEPT:
                        LinkBootloaderManager.updateLinkToPreviouslySelectedVersion();
                        break;

                    // Declining an update resets the details pane only when that pane currently
                    // holds an InfoFragment.
                    case DECLINE:
                        Fragment df = FragmentLayout.Instance().getFragmentManager().findFragmentById(R.id.details);

                        if(df instanceof InfoFragment)
                            ((InfoFragment) df).SetDefaultView();

                        break;

                    case WATCH_TUTORIAL:
                        ShowBigWarning(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_UPDATE), clickedView);
                        ShowTutorial("PlayPresetSequence", ETutorialVideoType.LINKIT, clickedView, true);
                        break;
                }

            });

        } else if (windowType.contains(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_APP_NOT_PREVIOUSLY_BOOTED))){

            // Matched with contains, so any window type that includes this resource's text, such
            // as its accept-enabled variant, gets the first-boot handling.
            newFragment.setOnDismissDialogEventListener(enumResult -> {

                switch (enumResult){
                    case ACCEPT:
                        // Accepting records in the app preferences that the app has booted before,
                        // which appPreviouslyBooted reads.
                        SharedPreferences sharedPref = AppMainActivity.getSharedPreferences(AppMainActivity.getString(R.string.App_Shared_Prefs), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(AppMainActivity.getString(R.string.WasAppPreviouslyBooted), true);
                        editor.apply();
                        break;
                    case WATCH_TUTORIAL:
                        ShowTutorial(AppMainActivity.getString(R.string.PLAY_ALL_FIRST_OPEN),ETutorialVideoType.LINKIT, null, true, true);
                        break;
                }

            });

        } else if (windowType.equals(AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_FOLIO_WARNING))){

            // For the folio warning, accepting launches the other app, or opens its store page
            // when it is not installed.
            newFragment.setOnDismissDialogEventListener(enumResult -> {

                switch (enumResult){
                    case ACCEPT:
                        startNewActivity("ca.renbevik.adaptfolio");
                        break;
                }

            });

        }

        return newFragment;

    }


    /**
     * Recursively collects the absolute paths of files whose names end in .mp4 (case-sensitive)
     * under dir. Directories that cannot be listed contribute nothing.
     */
    private static ArrayList<String> getListFilePaths(File dir) {
        ArrayList<String> pathsList = new ArrayList<>();

        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) pathsList.addAll(getListFilePaths(f));
                else {
                    if (f.getName().endsWith(".mp4"))
                        pathsList.add(f.getAbsolutePath());
                }
            }
        }

        return pathsList;
    }

    /**
     * Shows a short toast from any thread by posting to the UI thread. The previous toast is
     * cancelled first, so messages replace each other instead of queueing.
     */
    public static void showMessage(String message){

        // Display the toast
        AppMainActivity.runOnUiThread(() -> {

            if (toastAddress != null) {
                toastAddress.cancel();
            }

            toastAddress = Toast.makeText(AppMainActivity, message, Toast.LENGTH_SHORT);
            toastAddress.show();
        });

    }

    /**
     * Callbacks for homing outcomes and preset-send progress, fired by the homing listeners and by
     * sendPreset's reply handler.
     */
    public interface PresetCallback {
        void onHomingFailed();

        void onHomingSuccess();

        void onHomingText(String text);

        /**
         * Total comes before current here, the reverse of the byte order in the reply.
         */
        void onPresetProgress(int p_total, int p_current);

        void onPresetFinish();
    }

    /**
     * Joins all arguments with Concatenate before showing them. A single String argument binds to
     * the String overload instead.
     */
    public static void showMessage(Object... args){

        showMessage(Concatenate(args).toString());

    }

    /**
     * Appends each argument's string form with no separator, and null becomes the text null.
     * Example: a, 1 and null give a1null. The builder is returned, so callers can keep appending
     * or call toString.
     */
    public static StringBuilder Concatenate(Object... args) {

        StringBuilder sb = new StringBuilder();
        for (Object str : args) {
            sb.append(str);
        }

        return sb;

    }

    /**
     * Applies a new app mode once; calling again with the current mode does nothing, so the bar is
     * not redrawn.
     */
    public static void setMode(E_AppMode _mode){

        //Do not change if same mode
        if (_mode != m_CurrentUserMode){

            //Make sure Mode is tracked as a new mode and cannot be compared with last
            PreviousLinkMode = -1;

            m_CurrentUserMode = _mode;

            switch (m_CurrentUserMode){

                case REGULAR:
                    setActionBarRegular();
                    break;

                case SUPER_USER:
                    setActionBarSuperUser();
                    break;

                // The deprecated title runs through DoTextFormatting so that marker strings in it
                // become icons, and it is shown on the red bar.
                case LINK_DEPRECATED:
                    String linkDeprecatedTitle = AppMainActivity.getResources().getString(R.string.LinkDeprecatedModeTitle);
                    SpannableString titleSpan = new SpannableString(linkDeprecatedTitle);
                    DoTextFormatting(titleSpan);
                    setActionBar(titleSpan, AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_red));
                    break;

            }

        }

    }

    /**
     * Empty title on the blue gradient.
     */
    public static void setActionBarRegular(){
        setActionBar("", AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_blue));
    }

    //Action Bar Color Setters
    private static void setActionBarSuperUser(){
        // Super-user title on red; the mode listener later prefixes mode titles with this same
        // text.
        setActionBar(AppMainActivity.getResources().getString(R.string.SuperUserModeTitle), AppMainActivity.getResources().getDrawable(R.drawable.ab_gradient_red));
    }

    /**
     * Posts to the UI thread. The title, plain or styled, is only set if the custom title view is
     * in the layout, and the background only if the activity has an action bar.
     */
    private static void setActionBar(CharSequence titleText, Drawable drawable){
        AppMainActivity.runOnUiThread(() -> {
            TextView actionbarTitleText = AppMainActivity.findViewById(R.id.action_bar_title);
            if (actionbarTitleText != null) {
                actionbarTitleText.setText(titleText);
            }
            if (AppMainActivity.getActionBar() != null) {
                AppMainActivity.getActionBar().setBackgroundDrawable(null);
                AppMainActivity.getActionBar().setBackgroundDrawable( drawable);
            }
        });
    }

    /**
     * Strips the directory and the last extension when the path contains a dot after its first
     * character. Example: /x/My Preset.txt gives My Preset. A path with no dot is returned whole,
     * directories included.
     */
    public static String GetFileNameFromFilePath(String path){

        String fileName = path;

        if (fileName.lastIndexOf(".") > 0){

            int lastSlash =  fileName.lastIndexOf("/");

            fileName = fileName.substring(lastSlash + 1);

            fileName = fileName.substring(0, fileName.lastIndexOf("."));

        }

        return fileName;

    }

    /**
     * True only in SUPER_USER mode, and false before any setMode call.
     */
    public static boolean isSuperUser(){
        return m_CurrentUserMode == E_AppMode.SUPER_USER;
    }

    /**
     * Parses a log reply with LogsManager, writes it as CSV into the logs folder under a name
     * built from the date and day number, opens a mail chooser with the file attached, and returns
     * Saved to followed by the path. Each stage wraps its failure in an Exception with a short
     * message.
     */
    public static String SaveLog(byte[] rawData, String p_modelTXT, String p_serialTXT) throws Exception {

        LogsManager logs = null;
        try {

            logs = new LogsManager(rawData);

        } catch (Exception e){

            // A null reply is reported as RAW DATA NULL; any other parse error is rethrown
            // unchanged.
            if (rawData == null){
                throw new Exception("RAW DATA NULL");
            } else {
                throw e;
            }

        }

        String date = DateFormat.format("dd-MM-yyyy", Calendar.getInstance().getTime()).toString();

        String path = String.format("%s/%s/LOG_%s_LINK_DAY_%d.csv",
                AppMainActivity.getExternalFilesDir(null).getPath(),
                AppMainActivity.getResources().getString(R.string.AdaptLogs), date,
                logs.getActualDay());

        File file = new File(path);

        file.getParentFile().mkdirs();

        // When a name is taken, the copy number is built from the base path rather than the
        // previous attempt: LOG_<date>_LINK_DAY_3.csv, then LOG_<date>_LINK_DAY_3_Copy(1).csv,
        // then _Copy(2).
        int incrementalCount = 1;
        while (file.exists()) {

            //Try appending new copy count
            file = new File(String.format("%s_Copy(%d).csv", path.substring(0, path.length() - 4), incrementalCount++));

        }

        try {

            // The file is created in its own step, so a failure here reports Error creating file.
            file.createNewFile();

        } catch (IOException e) {

            throw new Exception("Error creating file");

        }

        String fileContents;
        try {

            fileContents = logs.toCSVString(p_modelTXT, p_serialTXT);

        } catch (Exception e){

            throw new Exception("ERROR putting logs in to csv format");

        }

        //Write to file
        FileOutputStream fileOutput = null;
        OutputStreamWriter streamReader = null;
        try {

            // The mail chooser opens only after the writer and the stream are closed, so the
            // attachment holds the full contents. An error from either writing or the mail step
            // becomes ERROR WRITING TO FILE.
            fileOutput = new FileOutputStream(file);
            streamReader = new OutputStreamWriter(fileOutput);
            streamReader.write(fileContents);
            streamReader.close();
            fileOutput.close();

            //SendMAIL Here to Adapt Solutions Directly when connected

            SendMailToTechRenbeVik("LOG_".concat(file.getName()), file);

            return "Saved to " + file.getPath();

        } catch (Exception e) {

            // The file is let go also when writing it failed.
            if (fileOutput != null)
                try { fileOutput.close(); } catch (IOException ignored) { }
            throw new Exception("ERROR WRITING TO FILE");

        }

    }

    /**
     * Builds BLE logs from a reply made of header bytes, a '|' and '&'-separated entries, then
     * saves them as SaveLog does, but always with day 0 in the file name.
     */
    public static String SaveBLELog(byte[] rawData) throws Exception {

        BLELogsManager logs = new BLELogsManager();

        try {

            String rawString = getStringFromBytes(rawData);

            // The first '|' separates the header from the entries. With no '|', the index is -1,
            // the range copy throws, and the error is rethrown.
            int headerIndex = rawString.indexOf('|');

            logs.setHeader(Arrays.copyOfRange(rawData, 0, headerIndex));

            String rawDataString = getStringFromBytes(Arrays.copyOfRange(rawData, headerIndex + 1, rawData.length));

            // Each '&'-separated piece is re-encoded and added as one log entry. Example: H|e1&e2
            // gives header H and the entries e1 and e2.
            String[] listLogs = rawDataString.split("&");

            for (int i = 0; i < listLogs.length; i++) {

                logs.addLog(listLogs[i].getBytes());

            }

        } catch (Exception e){

            if (rawData == null){
                throw new Exception("RAW DATA NULL");
            } else {
                throw e;
            }

        }

        String date = DateFormat.format("dd-MM-yyyy", Calendar.getInstance().getTime()).toString();

        // The day number is fixed at 0, so BLE log names differ only by date and copy count.
        String path = String.format("%s/%s/LOG_%s_LINK_DAY_%d.csv",
                AppMainActivity.getExternalFilesDir(null).getPath(),
                AppMainActivity.getResources().getString(R.string.AdaptLogs), date,
                0);

        File file = new File(path);

        file.getParentFile().mkdirs();

        int incrementalCount = 1;
        while (file.exists()) {

            //Try appending new copy count
            file = new File(String.format("%s_Copy(%d).csv", path.substring(0, path.length() - 4), incrementalCount++));

        }

        try {

            file.createNewFile();

        } catch (IOException e) {

            throw new Exception("Error creating file");

        }

        String fileContents;
        try {

            fileContents = logs.toCSVString();

            Log.d("LOGS STRING", fileContents);

        } catch (Exception e){

            throw new Exception("ERROR putting logs in to csv format");

        }

        //Write to file
        FileOutputStream fileOutput;
        OutputStreamWriter streamReader;
        try {

            fileOutput = new FileOutputStream(file);
            streamReader = new OutputStreamWriter(fileOutput);
            streamReader.write(fileContents);
            streamReader.close();
            fileOutput.close();

            //SendMAIL Here to Adapt Solutions Directly when connected

            SendMailToTechRenbeVik("LOG_".concat(file.getName()), file);

            return "Saved to " + file.getPath();

        } catch (Exception e) {

            // Write and mail failures keep their own message here.
            throw new Exception(e.getMessage());

        }

    }

    /**
     * Shares attachementFile through the app's FileProvider and opens a chooser for an ACTION_SEND
     * mail to the given addresses, with the subject set.
     */
    private static void SendMail(String[] emailSendList, String subject, File attachementFile){

        Uri fileUri = FileProvider.getUriForFile(AppMainActivity.getApplicationContext(), "ca.renbevik.adapt.fileprovider", attachementFile);

        // Replaces the process VM policy with an empty one before sending, and the policy stays
        // that way afterwards.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("vnd.android.cursor.dir/email");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailSendList);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        Intent chooser = Intent.createChooser(emailIntent, "Send Mail...");
        // Every app that can handle the chooser is granted read and write access to the file URI,
        // on top of the read flag already set on the intent.
        List<ResolveInfo> resInfoList = AppMainActivity.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            AppMainActivity.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        AppMainActivity.startActivity(chooser);
    }

    /**
     * Mails the file to the address held in the tech_mail string resource.
     */
    public static void SendMailToTechRenbeVik(String subject, File attachementFile){

        SendMail(new String[]{ AppMainActivity.getString(R.string.tech_mail) }, subject, attachementFile);

    }

    /**
     * Looks up the platform's status_bar_height dimension by name; the result is 0 when it is not
     * found.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = AppMainActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = AppMainActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Decodes the whole array; rawData must not be null.
     */
    public static String getStringFromBytes(byte[] rawData) {
        return getStringFromBytes(rawData, 0, rawData.length);
    }

    /**
     * Decodes the bytes as UTF-8 and trims whitespace. The third argument acts as a length, since
     * the copy spans start to start+end, so data with 2 and 3 takes bytes 2, 3 and 4. When end
     * minus start equals the array length, the whole array is used as it is.
     */
    public static String getStringFromBytes(byte[] rawData, int start, int end) {

        byte[] temp = (end - start == rawData.length ? rawData : Arrays.copyOfRange(rawData, start, start+end));
        return new String(temp, Charsets.UTF_8).trim();

    }

    /**
     * Parses the span as hexadecimal, so the bytes 1A give 26; invalid text throws
     * NumberFormatException.
     */
    public static int getIntFromByteHexString(byte[] rawData, int start, int end){

        return Integer.parseInt(getStringFromBytes(rawData, start, end), 16);

    }

    /**
     * Parses a hex span to a short. Values above 7FFF throw, because parseShort does not wrap.
     */
    public static short getShortFromByteHexString(byte[] rawData, int start, int length){

        return Short.parseShort(getStringFromBytes(rawData, start, length), 16);

    }

    /**
     * Parses a decimal span to a short, after trimming.
     */
    public static short getShortFromByteString(byte[] rawData, int start, int end){

        return Short.parseShort(getStringFromBytes(rawData, start, end));

    }

    /**
     * Parses the decimal text of the whole array to an int; surrounding whitespace is trimmed
     * first.
     */
    public static int getIntFromByteString(byte[] rawData){

        return getIntFromByteString(rawData, 0, rawData.length);

    }

    public static int getIntFromByteString(byte[] rawData, int start, int end){

        return Integer.parseInt(getStringFromBytes(rawData, start, end));

    }


    /**
     * Devices reporting software 110 or above get Comm_Zero_Reset, and others get Comm_Reset. An
     * unknown version counts as 0, so it gets Comm_Reset.
     */
    public static void ZeroResetDevice() {

        if (linkSoftwareVersionAsInteger >= 110){

            CommunicationsManager.add(new Command(Comm_Zero_Reset));

        } else {

            CommunicationsManager.add(new Command(Comm_Reset));

        }

    }

    /**
     * Always queues a plain reset, whatever the version.
     */
    public static void ResetDevice() {

        CommunicationsManager.add(new Command(Comm_Reset));

    }

    /**
     * Stores the version text and its number. A null value becomes Response Error, which has no
     * dot and so parses to 0. Example: V1.10 stores 110.
     */
    public static void setLinkSoftwareVersionValue(String value) {

        //Check for response error
        if (value == null) value = "Response Error";

        // Attempt to set version value to module
        linkSoftwareVersionValue = value;

        try {

            linkSoftwareVersionAsInteger = Integer.parseInt(getSoftwareVersionNumberAsString());

        } catch (Exception e){

            linkSoftwareVersionAsInteger = 0;

        }

    }

    /**
     * Stores the hardware version text, replacing null with a fixed error text.
     */
    public static void setLinkHardwareVersionValue(String value) {

        //Check for response error
        if (value == null) value = "Response Errror";

        linkHardwareVersionValue = value;

    }

    public static String getLinkSoftwareVersionValue() {

        return linkSoftwareVersionValue;

    }

    /**
     * Logs the value before returning it.
     */
    public static String getLinkHardwareVersionValue() {

        Log.d("LINK HARDWARE VERSION", linkHardwareVersionValue);

        return linkHardwareVersionValue;

    }

    public static int getLinkSoftwareVersionAsInteger() { return linkSoftwareVersionAsInteger; }

    /**
     * Version number taken from a firmware file name, using getSoftwareVersionNumberAsString
     * without the decimal, and 0 on any failure. Example: X1.25.cyacd gives 125; a name with no
     * dot gives 0.
     */
    public static int getLinkSoftwareVersionAsInteger(String srcFileName) {

        int _value = 0;

        try {

            String linkNumber = getSoftwareVersionNumberAsString(srcFileName,false);
            _value = Integer.parseInt(linkNumber);

        } catch (Exception e){

            //Do nothing here

        }

        return _value;
    }

    /**
     * Reads the booted flag from the app preferences; a missing key counts as true.
     */
    public static boolean appPreviouslyBooted() {
        SharedPreferences sharedPref = AppMainActivity.getApplicationContext().getSharedPreferences(AppMainActivity.getString(R.string.App_Shared_Prefs), Context.MODE_PRIVATE);

        return sharedPref.getBoolean(AppMainActivity.getString(R.string.WasAppPreviouslyBooted), true);
    }

    /**
     * Deletes bootloader files whose upper-cased name starts with testFileFlag, plus every custom
     * preset and every log file. Only top-level entries are removed and delete results are not
     * checked. An error that is thrown shows one toast and skips the remaining deletions.
     */
    public static void clearFilesForShipping(){
        try {

            File root = AppMainActivity.getExternalFilesDir(null);

            File directory = new File(Concatenate(root.getPath(), "/", AppMainActivity.getString(R.string.AdaptBootloaderFolder), "/").toString());
            File[] files = directory.listFiles();

            if (files != null)
                for (File f : files) if (f.getName().toUpperCase().startsWith(LinkBootloaderManager.testFileFlag)) f.delete();


            File directoryCustomPresets = new File(Concatenate(root.getPath(), "/", AppMainActivity.getString(R.string.AdaptPresetsFolderCustom), "/").toString());
            files = directoryCustomPresets.listFiles();

            if (files != null)
                for (File f : files) f.delete();


            File directoryLogs = new File(Concatenate(root.getPath(), "/", AppMainActivity.getString(R.string.AdaptLogs), "/").toString());
            files = directoryLogs.listFiles();

            if (files != null)
                for (File f : files) f.delete();

        } catch (Exception deleteE) {

            showMessage("ERROR, NOT ALL FILES DELETED");

        }

    }

    /**
     * Set while a permission request is on screen; the mode listener skips the reduced-power
     * warning during that time.
     */
    public static void setIsRequestingPermission(boolean m_isRequestingPermission) {
        Tools.m_isRequestingPermission = m_isRequestingPermission;
    }

    public static boolean getIsRequestingPermission() {
        return m_isRequestingPermission;
    }

    /**
     * Left-justifies s in a field n characters wide by building the format %1$-<n>s. Example: Demo
     * with 8 gives Demo followed by four spaces; longer strings are not cut.
     */
    public static String padRight(String s, int n) {
         return String.format(Concatenate("%1$-", n,"s").toString(), s);
    }

    /**
     * Restarts the app: it stops the command queue, disconnects and disposes the link, waits 2 s
     * on the calling thread, then starts the launch activity in a fresh task and ends the process.
     */
    public static void triggerRebirth(){

        //First disconnect the link to prevent data being read when bluetooth is restarted

        CommunicationsManager.disconnect();

        bluetoothLink.disconnect();

        //Restart bluetooth connection object.

        bluetoothLink.dispose();

        //Wait before restarting the application

        try {

            mWaitLatch = new CountDownLatch(1);
            mWaitLatch.await(2000, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            Log.d("DEBUG", "Error waiting triggerRebirth");
        }

        Context context = AppMainActivity.getApplicationContext();
        ComponentName mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(mStartActivity);
        AppMainActivity.startActivity(mainIntent);
        // exit(0) ends the process right after the restart intent is sent, so no code after this
        // call runs.
        Runtime.getRuntime().exit(0);

    }

    /**
     * Disconnects the link and pauses the queue without disposing the link, waits 2 s on the
     * calling thread, then asks FragmentLayout to start reconnecting.
     */
    public static void returnToStart() {

        //disconnect link and stop communications manager
        bluetoothLink.disconnect();
        CommunicationsManager.pause();

        //wait 2000
        try {

            mWaitLatch = new CountDownLatch(1);
            mWaitLatch.await(2000, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            Log.d("DEBUG", "Error waiting triggerRebirth");
        }

        //Start Reconnection sequence from Main Fragment
        FragmentLayout.reconnect();

    }

    /**
     * Created once and reused, so its arguments are set only on the first show.
     */
    public static BluetoothListDialog bluetoothListDialog;
    public static void showBluetoothListDialog(View clickedView) {

        FragmentManager fm = AppMainActivity.getFragmentManager();

        // First show: a full-screen, non-cancelable, non-modal dialog at 0,0. The clicked view's
        // position does not affect placement.
        if (bluetoothListDialog == null) {

            bluetoothListDialog = new BluetoothListDialog();
            bluetoothListDialog.setCancelable(false);

            Bundle args = new Bundle();

            //Get Display
            WindowManager wm = (WindowManager) AppMainActivity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int dialogWidth = size.x;
            int dialogHeight = size.y;

            int location[] = new int[2];

            if (clickedView != null) clickedView.getLocationOnScreen(location);

            //Send X Position
            args.putInt(AppMainActivity.getString(R.string.ARGS_POS_X), 0);

            //Send Y Position
            args.putInt(AppMainActivity.getString(R.string.ARGS_POS_Y), 0);

            //Send Width
            args.putInt(AppMainActivity.getString(R.string.ARGS_WIDTH), dialogWidth);

            //Send Height
            args.putInt(AppMainActivity.getString(R.string.ARGS_HEIGHT), dialogHeight);

            //Is Modal
            args.putBoolean(AppMainActivity.getString(R.string.ARGS_MODAL), false);

            //Send DimAmount
            args.putFloat(AppMainActivity.getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);

            bluetoothListDialog.setArguments(args);
            bluetoothListDialog.show(fm, "dialog");

        } else {
            // Later calls show the same instance again with the arguments from its first show.
            bluetoothListDialog.show(fm, "dialog");
        }
    }

    /**
     * Needs showBluetoothListDialog to have run at least once, since the dialog is created there.
     */
    public static void dismissBluetoothList() {
        bluetoothListDialog.dismiss();
    }

    /**
     * Stops the command queue, then disconnects the link; the link is not disposed.
     */
    public static void disconnectDevice() {

        CommunicationsManager.disconnect();
        bluetoothLink.disconnect();

    }

    /**
     * Restarts without disconnecting anything first, using only the given Context.
     */
    public static void triggerRebirth(Context context) {
        ComponentName mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(mStartActivity);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Latest connect task. A new connectAsync replaces this reference without cancelling the
     * earlier task.
     */
    public static connectToDeviceAsync connectToDeviceTask;
    public static void connectAsync(BluetoothDeviceView bluetoothDevice) {
        connectToDeviceTask = new connectToDeviceAsync(bluetoothDevice);
        connectToDeviceTask.execute();
    }

    /**
     * Runs connectToDevice off the UI thread; the result is only logged.
     */
    private static class connectToDeviceAsync extends AsyncTask<Void, Void, Boolean> {

        BluetoothDeviceView bluetoothDevice;

        public connectToDeviceAsync(BluetoothDeviceView bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return connectToDevice(bluetoothDevice);
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            Log.d("TASK FINISHED",String.valueOf(result));

            super.onPostExecute(result);

        }

    }

    public enum E_AppMode {
        REGULAR,
        SUPER_USER,
        LINK_DEPRECATED
    }

    /**
     * Asks the link whether a BLE scan is running.
     */
    public static boolean isScanningBLE() {

        return bluetoothLink.isScanningForBLEDevices();

    }

    /**
     * Asks the link whether it is still configuring the baud rate.
     */
    public static boolean isConfiguringBaudrate() {

        return bluetoothLink.isConfiguringBaudrate();

    }

    /**
     * Opens a BLE or classic serial connection to the device. On success it marks the device
     * connected, starts CommunicationsManager and loads the connected UI. It blocks the calling
     * thread, which is why connectToDeviceAsync runs it in the background. Returns whether the
     * connection opened.
     */
    public static boolean connectToDevice(BluetoothDeviceView bluetoothDevice) {

        boolean value = false;

        if (bluetoothDevice.isBLE) {

            AppMainActivity.runOnUiThread(() -> FragmentLayout.UpdatePresetName("Connecting to Bluetooth Low Energy Device"));

            value = CommunicationsManager.openBLEConnection(bluetoothDevice);
            if (value) {
                setDeviceConnected(bluetoothDevice);
                //wait some time for gatt to be ready.
                AppMainActivity.runOnUiThread(() -> FragmentLayout.UpdatePresetName("Configuring Device... Please wait..."));
                // Polls every 500 ms until the link has finished configuring its baud rate and is
                // no longer waiting for bonding; this wait has no time limit.
                while(bluetoothLink.isConfiguringBaudrate() || bluetoothLink.isWaitingForBond()) {
                    Log.d("DEBUG","CONFIGURING BAUDRATE... WAITING...");
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        //Do nothing
                    }
                }
                InitConnections();
                FragmentLayout.LoadUIOnConnection(true);
            }

        } else {

            AppMainActivity.runOnUiThread(() -> FragmentLayout.UpdatePresetName("Connecting to Standard Bluetooth Device"));

            // Classic serial connections skip that wait and start the queue right after opening.
            value = CommunicationsManager.openBluetoothSerialConnection(bluetoothDevice);
            if (value) {
                setDeviceConnected(bluetoothDevice);
                AppMainActivity.runOnUiThread(() -> FragmentLayout.UpdatePresetName("Configuring Device... Please wait..."));
                InitConnections();
                FragmentLayout.LoadUIOnConnection(true);
            }
        }

        return value;
    }

    /**
     * Passes the GATT close on to the link.
     */
    public static void closeGatt() {

        bluetoothLink.closeGatt();

    }


    /**
     * Last mode byte handled by the mode listener. It is 0 before any report and -1 after setMode,
     * so the next mode letter always counts as a change.
     */
    public static byte PreviousLinkMode;


    /**
     * Flags the matching entry in devicesList as connected; a device not in the list is ignored.
     * Matching uses the list's indexOf, so it depends on BluetoothDeviceView's equals.
     */
    public static void setDeviceConnected(BluetoothDeviceView bluetoothDevice) {

        int index = devicesList.indexOf(bluetoothDevice);

        if (index > -1) {
            BluetoothDeviceView bluetoothDeviceItem = devicesList.get(index);
            bluetoothDeviceItem.Connected = true;
            devicesList.set(index, bluetoothDeviceItem);
        }

    }

    /**
     * Outcome of the last homing reply, set by the homing listeners; it starts false.
     */
    public static boolean homingSuccess = false;

}
