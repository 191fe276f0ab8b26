package ca.renbevik.adapt.Utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import ca.renbevik.adapt.Bluetooth.BluetoothLeUart;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Dialog.PasswordRequiredDialog;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;
import ca.renbevik.adapt.fragment.InfoFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds firmware files in the app's bootloader folder, derives one password per file, and runs the
 * update over BLE or serial Bluetooth. Paths and passwords are parallel lists: index i of one
 * always matches index i of the other.
 */
public class LinkBootloaderManager {

    private ArrayList<String> m_BootloaderFilesPaths;
    private ArrayList<String> m_BootloaderFilesPasswords;

    private String m_VersionToUpdateTo;
    private View m_LeftView;
    boolean isBLE;
    Fragment bootloadFragment;

    //Template of bootloader files which allows to detect them
    public static final String TEMPLATE_STARTER_UPDATE = "U";
    public static final String TEMPLATE_STARTER_DEPRECATED = "D";
    public final String TEMPLATE_STARTER_TEST = "T";
    public static final String testFileFlag = "T";
    /**
     * With hardware "3" and software "1.2.3", this yields "_3_LINK_V_1.2.3.cyacd".
     * isCurrentVersionDeprecated prefixes it with D.
     */
    private final String TEMPLATE_END = "_%s_LINK_V_%s.cyacd";
    private final String TEMPLATE_END_BLE = "_%s_LINK_V_%s.cyacd2";
    private final String FORMATED_NAME = "LINK V %s";

    private static BluetoothLeUart mBluetoothLeUart;

    /**
     * The transport is fixed here. isBLE decides the file extension, the deprecation template and
     * the update path for the object's whole life.
     */
    public LinkBootloaderManager(boolean ble, BluetoothLeUart bluetoothLeUart){
        isBLE = ble;
        if(isBLE){
            Log.d("PREPARE BLE FILES", "BEGIN");
            prepareBootloaderFilesBLE(bluetoothLeUart);
        }else
           prepareBootloaderFilesSerialBluetooth();
    }
    //prepares the bootloader files Serial BT
    public void prepareBootloaderFilesSerialBluetooth()
    {
        //IN BOOTLOADER FOLDER ONLY FILES WITH TEMPLATES POINTED IN TEMPLATE_STARTER WILL BE CHOOSEN INTO CONSIDERATION
        String path = Tools.AppMainActivity.getExternalFilesDir(null).getPath();
        path = Tools.Concatenate(path, "/", Tools.AppMainActivity.getString(R.string.AdaptBootloaderFolder), "/").toString();

        File bootloaderDir = new File(path);

        // The name must be D, U or T, an underscore, a hardware digit 0-7, "_LINK_V_", three 1-2
        // digit groups and .cyacd or .CYACD. matches() needs the whole name to fit, so .cyacd2
        // files are never picked here.
        final Pattern m_FileNamePattern = Pattern.compile
                (Tools.Concatenate("[", TEMPLATE_STARTER_DEPRECATED, TEMPLATE_STARTER_UPDATE, TEMPLATE_STARTER_TEST, "]_[0-7]_LINK_V_[0-9]{1,2}.[0-9]{1,2}.[0-9]{1,2}(.cyacd|.CYACD)").toString());
        // listFiles returns null when the folder is missing or unreadable. The list then stays
        // empty and no passwords are made.
        File[] files = bootloaderDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                Matcher mFileNamePattern = m_FileNamePattern.matcher((pathname.getName()));
                return mFileNamePattern.matches();
            }
        });
        m_BootloaderFilesPaths = new ArrayList<>();
        if (files != null)
            for (File file : files) {
                m_BootloaderFilesPaths.add(m_BootloaderFilesPaths.size(), file.getAbsolutePath());
            }
        // Sorts by full path as text, so D files come before T and U files. getMostRecentVersion
        // scans this order from the end.
        Collections.sort(m_BootloaderFilesPaths);
        GeneratePasswords();
    }
    //prepares the bootloader files BLE
    public void prepareBootloaderFilesBLE(BluetoothLeUart bluetoothLeUart)
    {
        mBluetoothLeUart = bluetoothLeUart;
        // Only progress and finish events are acted on. Progress is routed to the info fragment
        // and finish ends the bootload.
        mBluetoothLeUart.setBluetoothOTACallbacks(new BluetoothLeUart.BluetoothOTACallback() {
            @Override
            public void onOTAReady() {

            }

            @Override
            public void onOTAResponse(byte[] data) {

            }

            @Override
            public void onOTAProgress() {
                updateOTAProgress();
            }

            @Override
            public void onOTAFinished() {
                bootloadFinished();
            }

            @Override
            public void onOTAProgressText(String msg) {

            }
        });
        //IN BOOTLOADER FOLDER ONLY FILES WITH TEMPLATES POINTED IN TEMPLATE_STARTER WILL BE CHOOSEN INTO CONSIDERATION
        String path = Tools.AppMainActivity.getExternalFilesDir(null).getPath();
        path = Tools.Concatenate(path, "/", Tools.AppMainActivity.getString(R.string.AdaptBootloaderFolder), "/").toString();

        File bootloaderDir = new File(path);

        // Only .cyacd2 files are accepted for BLE. Otherwise the rule is the same as the serial
        // pattern.
        final Pattern m_FileNamePattern = Pattern.compile(Tools.Concatenate("[",
                TEMPLATE_STARTER_DEPRECATED,
                TEMPLATE_STARTER_UPDATE,
                TEMPLATE_STARTER_TEST,
                "]_[0-7]_LINK_V_[0-9]{1,2}.[0-9]{1,2}.[0-9]{1,2}(.cyacd2)").toString());

        File[] files = bootloaderDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                Matcher mFileNamePattern = m_FileNamePattern.matcher((pathname.getName()));
                return mFileNamePattern.matches();
            }
        });
        m_BootloaderFilesPaths = new ArrayList<>();
        //fill the list of paths
        if (files != null)
            for (File file : files) {
                Log.d("BOOTLOADER FILE", file.getName());
                m_BootloaderFilesPaths.add(m_BootloaderFilesPaths.size(), file.getAbsolutePath());
            }
        // Sorted as on the serial path, whose order getMostRecentVersion scans from the end.
        Collections.sort(m_BootloaderFilesPaths);
        //generate passwords
        GeneratePasswords();
    }

    private void updateOTAProgress() {
        // Posted to the main looper so the fragment is only looked up and updated on the UI
        // thread.
        mHandler.post(new Runnable() {
            public void run() {
                bootloadFragment = FragmentLayout.Instance().getFragmentManager().findFragmentById(R.id.details);
                if (bootloadFragment instanceof InfoFragment)
                    ((InfoFragment) bootloadFragment).updateBootloaderProgress();

            }
        });
    }

    //generate the passwords for the bootloader files
    private void GeneratePasswords(){
        // Rebuilt from scratch on every call so it stays index-aligned with
        // m_BootloaderFilesPaths.
        m_BootloaderFilesPasswords = new ArrayList<>();
        //generate a password for every Bootloader File
        for (String s : m_BootloaderFilesPaths) {
            String pass = GeneratePassword(s);
            m_BootloaderFilesPasswords.add(pass);
            Log.e("PASS", s + " " + pass);
        }
    }

    //generate a password from a file name
    private String GeneratePassword(String FilePath){
        // getBaseName drops only the last extension, so the version dots stay in FileName.
        String FileName = FilenameUtils.getBaseName(FilePath);
        String pass = "";
        // T files get a plain password: the letter T, the hardware digit, then the software
        // version text. D files match neither branch and get "", which getFileFromPassword can
        // never select.
        if (FileName.startsWith(TEMPLATE_STARTER_TEST)){
            //add first character as standard
            pass += FileName.charAt(0);
            //get hardware version
            pass += getHardwareVersionNumberAsString(FileName);
            //get softawre version
            pass += Tools.getSoftwareVersionNumberAsString(FileName, false);
        }else if (FileName.startsWith(TEMPLATE_STARTER_UPDATE)){
            /*
             * -Acquire length of FileName - .cyacd.
             * -Acquire version number
             * -Add version number to all chars before the .cyacd
             * -Multiply by version number
             */
            int indexLength = FileName.indexOf(".") - 1; // -1 for char position
            // indexLength is the index of the first version dot minus one. For "U_3_LINK_V_1.2.3"
            // the dot is at 12, so the loop sums chars 0-10, "U_3_LINK_V_", which totals 904. With
            // version integer v the password is (904 + v) * v. If the name has no dot the loop
            // never runs and the password is v * v.
            int versionNumber = Tools.getLinkSoftwareVersionAsInteger(FileName);
            int passwordInt = 0;
            for (int i = 0; i < indexLength; i++) {
                passwordInt += FileName.charAt(i);
            }
            passwordInt += versionNumber;
            passwordInt *= versionNumber;
            pass = Integer.toString(passwordInt);
        }
        return pass;
    }

    //get hardware version as a string
    private String getHardwareVersionNumberAsString(String fileName){
        // Returns the text between the first and second underscore, e.g. "3" for
        // "T_3_LINK_V_1.2.3". A second underscore must follow the first.
        int startPosition;
        String bootloaderFileName = Tools.getFileBaseName(fileName);
        String hardwareVersion = "";
        if (bootloaderFileName.contains("_")) {
            startPosition = bootloaderFileName.indexOf("_") + 1;
            int endpos = bootloaderFileName.indexOf("_", startPosition);
            hardwareVersion = bootloaderFileName.substring(startPosition, endpos);
        }
        return hardwareVersion;
    }
    //Device Info
    public String getFormatedNameOfCurrentVersion(){
        return String.format(FORMATED_NAME, Tools.getLinkSoftwareVersionValue());
    }

    //Info Fragment
    public String getFormatedNameOfVersionToUpdateTo(){
        // m_VersionToUpdateTo holds a full file path, and the version text is pulled out of it.
        return String.format(FORMATED_NAME, Tools.getSoftwareVersionNumberAsString(m_VersionToUpdateTo, true));
    }
    //if deprecated then change arguments of info fragment and ask for update
    public void validateLinkVersion(View leftView){
        m_LeftView = leftView;
        // Both versions must pass the format check before any deprecation test, so malformed
        // device data never triggers the warning.
        if (validVersionNumbers()){                                         //verify if the version is in a valid string
            if (isCurrentVersionDeprecated()) {                      //If the version of link (as read from ID) is deprecated:
                //Only Deprecate if deivce info is open, since later can be open from the link
                    if (FragmentLayout.CurrentlySelectedFragment == 1){
                        //Swith modes and update shared preferences
                        Tools.setMode(Tools.E_AppMode.LINK_DEPRECATED);
                        //show the warning for the user to know that link needs to be updated
                        m_VersionToUpdateTo = getMostRecentVersion();
                        Tools.ShowBigWarning(Tools.AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_DEPRECATED), m_LeftView);
                    }else {
                        // When another fragment is showing, only the device info page is opened
                        // here. The mode is not changed in this branch.
                        Tools.AppMainActivity.runOnUiThread(() -> FragmentLayout.actTitlesFragment.showDetails(1));
                    }
            }
        }
    }
    //if the password is incorrect do nothing
    private void updateLinkFromPassword(String passwordEntered){
        int passCorrespondingFileIndex = getFileFromPassword(passwordEntered);
        //If password was wrong, exit function
        if (passCorrespondingFileIndex == -1){
            Tools.showMessage("No available files for this password");
            return;
        }
        //get the file to update to
        m_VersionToUpdateTo = m_BootloaderFilesPaths.get(passCorrespondingFileIndex);
        //if the password is correct show the window to ask for update
        Tools.ShowBigWarning((Tools.AppMainActivity.getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_UPDATE)), m_LeftView);
    }
    /**
     * Returns -1 for null or empty input. indexOf gives the first match, so if two files share a
     * password the earlier path wins.
     */
    private int getFileFromPassword(String passwordEntered){
        int passCorrespondingFileIndex = -1;
        if (!TextUtils.isEmpty(passwordEntered)){
            passCorrespondingFileIndex = m_BootloaderFilesPasswords.indexOf(passwordEntered);
        }
        return passCorrespondingFileIndex;
    }
    //Update link //Info Fragment //Update Warning Big warning
    public void updateLinkToPreviouslySelectedVersion(){
        UpdateLink(m_VersionToUpdateTo);
    }
    //Updates the Bootloader Information
    public void updateBootloadProgress() {
        Fragment f = FragmentLayout.Instance().getFragmentManager().findFragmentById(R.id.details);
        if (f instanceof InfoFragment)
            ((InfoFragment)f).updateBootloaderProgress();
    }

    //Ends Bootload, sets fragment  to "bootload done"
    public void bootloadFinished() {
        Fragment f = FragmentLayout.Instance().getFragmentManager().findFragmentById(R.id.details);
        if (f instanceof InfoFragment)
            ((InfoFragment)f).bootLoadFinished(isBLE);
    }

    //Updates the link with the file at the given path, over BLE or Serial BT
    private void UpdateLink(String filepath){
        if(isBLE)
          UpdateLinkBLE(filepath);
        else UpdateLinkSerialBluetooth(filepath);
    }
    //Update the link over BLE
    private void UpdateLinkBLE(String filepath){
        if (TextUtils.isEmpty(filepath))
        {
            Tools.showMessage("No available files");
            return;
        }
        if (FragmentLayout.CurrentIndex != 1) {
            FragmentLayout.actTitlesFragment.showDetails(1);
        }
        StartBootloadBLE(filepath);
    }

    //Update Link SerialBT
    private static String tmpFilepath;
    /**
     * tmpFilepath is static and shared with StartBootload. The transfer reads whatever path was
     * stored last.
     */
    private void UpdateLinkSerialBluetooth(String filepath){
        //If no files are available skip
        if (TextUtils.isEmpty(filepath)){
            Tools.showMessage("No available files");
            return;
        }
        //If the fragment is not showing show it
        if (FragmentLayout.CurrentIndex != 1) {
            FragmentLayout.actTitlesFragment.showDetails(1);
        }
        //prepare the fragement
        Fragment f = FragmentLayout.Instance().getFragmentManager().findFragmentById(R.id.details);
        //prepare the file
        int fileLength = Tools.getFileLineCount(filepath);
        // -1 from getFileLineCount means the file could not be read. The check runs before the
        // menu is disabled or the device is reset, so a bad file leaves the app state unchanged.
        if (fileLength == -1){
            Tools.showMessage("ERROR, CANNOT READ FILE");
            return;
        }
        //if the file is readable and the fragment is visible prepare the fragment
        if (f instanceof InfoFragment)
            ((InfoFragment)f).ShowBootloader(getFormatedNameOfVersionToUpdateTo(), fileLength);
        //set menu is disabled
        FragmentLayout.SetFragmentMenuEnabled(false);
        //Set the updating flag
        Tools.setUpdatingLink(true, true);
        //reset the device
        Tools.ResetDevice();
        //given the enheritance delays necessary to put device in bootloader mode, have a thread which writes data to parameter which stores file name
        tmpFilepath = filepath;
    }

    /**
     * Must run after UpdateLinkSerialBluetooth has stored tmpFilepath. The transfer runs on its
     * own thread after a 500 ms delay, so the caller is not blocked.
     */
    public static void StartBootload() {

        Thread thrd = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Tools.setUpdatingLink(true, false);
                FragmentLayout.TransferData(tmpFilepath, (short) 0, 64);
            }
        };
        thrd.start();
    }

    public void StartBootloadBLE(String filepath) {
        // Polling stays off while the file is prepared and the device is reset, and is turned back
        // on before OTA starts.
        CommunicationsManager.noPolling = true;
        Log.e("FW FILENAME", filepath);
        tmpFilepath = filepath;
        // The returned count becomes the maximum of the progress display.
        int MaxOTAIndex = mBluetoothLeUart.prepareFileWrite(filepath);
        Log.e("FW LINES", String.valueOf(MaxOTAIndex));
        boolean otaRunning = false;
        // If the link is not yet in DFU mode it is reset and a reconnect is forced. OTA is then
        // not started here. It starts here only when the link was already in DFU.
        if (!mBluetoothLeUart.isLinkDFU) {
            Tools.ResetDevice();
            mBluetoothLeUart.forceConnect = true;
        } else {
            otaRunning = true;
        }

        // Blocks the calling thread for 2 seconds, whichever branch ran.
        try {
            Thread.sleep(2000);
        }catch (Exception e){}

        Fragment f = FragmentLayout.Instance().getFragmentManager().findFragmentById(R.id.details);

        //if the file is readable and the fragment is visible prepare the fragment
        if (f instanceof InfoFragment)
            ((InfoFragment)f).ShowBootloader(getFormatedNameOfVersionToUpdateTo(), MaxOTAIndex);

        //set menu is disabled
        FragmentLayout.SetFragmentMenuEnabled(false);
        //Set the updating flag
        Tools.setUpdatingLink(true, false);

        CommunicationsManager.noPolling = false;
        if (otaRunning) {
            mBluetoothLeUart.startOTA();
        }
    }

    //Shows the password dialog to select a bootloader file
    public void Bootload() {
        FragmentManager fm = Tools.AppMainActivity.getFragmentManager();
        PasswordRequiredDialog passwordRequiredDialog = new PasswordRequiredDialog();

        Bundle args = new Bundle();
        WindowManager wm = (WindowManager) Tools.AppMainActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        args.putString("PasswordRequired", "");
        args.putInt(Tools.AppMainActivity.getString(R.string.ARGS_POS_X), 0);
        args.putInt(Tools.AppMainActivity.getString(R.string.ARGS_POS_Y), 20);
        args.putInt(Tools.AppMainActivity.getString(R.string.ARGS_WIDTH), width);
        // The dialog spans the full screen width and a quarter of its height, e.g. 480 px on a
        // 1920 px tall screen.
        args.putInt(Tools.AppMainActivity.getString(R.string.ARGS_HEIGHT), Math.round(height * .25f));
        args.putFloat(Tools.AppMainActivity.getString(R.string.ARGS_DIM_AMMOUNT), .75f);

        passwordRequiredDialog.setArguments(args);
        passwordRequiredDialog.show(fm, "dialog");
        passwordRequiredDialog.setOnDismissDialogEventListener(dialog -> {
            // An empty field on dismiss does nothing, so closing the dialog without typing shows
            // no "no files" message.
            if (passwordRequiredDialog.etPassword.getText().toString().length() > 0) {
                updateLinkFromPassword(passwordRequiredDialog.PasswordEntered);
            }
        });
    }

    //Gets the most recent Verrsion File in the bootloader folders (files with the Filenames sorted)
    private String getMostRecentVersion(){
        String mostRecentBootloader = null;
        //if the file is under the link hardware version prepare it, else skip
        for (int i = m_BootloaderFilesPaths.size() - 1; i >= 0 && mostRecentBootloader == null; i--) {
            // Takes the last path in list order whose name starts with "U_<hardware>_". If none
            // matches, null is returned and later update calls find no file.
            if (Tools.GetFileNameFromFilePath(m_BootloaderFilesPaths.get(i)).startsWith(String.format("%s_%s_", TEMPLATE_STARTER_UPDATE, Tools.getLinkHardwareVersionValue())))
                mostRecentBootloader = m_BootloaderFilesPaths.get(i);
        }
        return mostRecentBootloader;
    }
   //IS the current version deprecated
    private boolean isCurrentVersionDeprecated(){
        String deprecatedEndTemplate;
        if (isBLE)
            deprecatedEndTemplate = TEMPLATE_STARTER_DEPRECATED + TEMPLATE_END_BLE;
        else
            deprecatedEndTemplate = TEMPLATE_STARTER_DEPRECATED + TEMPLATE_END;

        // Deprecated means a D file exists for exactly the current hardware and software version.
        int indexOfDeprecatedFile = Tools.FindIndexThatContains(
                m_BootloaderFilesPaths,
                String.format(
                deprecatedEndTemplate,
                Tools.getLinkHardwareVersionValue(),
                Tools.getLinkSoftwareVersionValue()),
                true
        );
        return indexOfDeprecatedFile != -1; // check to make sure the file exists
    }

    //Validate the data on the link  regarding version and hardware number
    private boolean validVersionNumbers() {
        // The dots are regex wildcards, so any single character between the groups is accepted.
        Pattern versionNumberPattern = Pattern.compile("[0-9]{1,2}.[0-9]{1,2}.[0-9]{1,2}");
        Pattern hardwareVersionPattern = Pattern.compile("[0-7]");
        Matcher versionNumberMatcher = versionNumberPattern.matcher(Tools.getLinkSoftwareVersionValue());
        Matcher hardwareVersionMatcher = hardwareVersionPattern.matcher(Tools.getLinkHardwareVersionValue());
        return versionNumberMatcher.matches() && hardwareVersionMatcher.matches();
    }

    /**
     * Static and bound to the main looper, shared by every instance for UI updates.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
}
