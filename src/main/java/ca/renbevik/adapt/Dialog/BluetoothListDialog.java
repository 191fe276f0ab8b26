/*
 * Shows a dialog listing bonded Bluetooth devices that pass isValidBluesmirf or isValidBle, and
 * refreshes their signal strength with a short BLE scan followed by a classic discovery. The list
 * is the shared Tools.devicesList, which getPairedDevices rebuilds from the adapter's bonded set;
 * the scan callback and the ACTION_FOUND receiver only update the rssi of entries already there,
 * matched by name, and never add new ones. A scan runs in a fixed order: BLE for 3000 ms, then
 * classic discovery for 5000 ms, after which the Scan button is re-enabled and the empty-state
 * views are shown if the list is empty. The rest of the dialog is help balloons, a clickable link,
 * a collapsible panel and a settings button, with window size and position taken from the fragment
 * arguments.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import ca.renbevik.adapt.Bluetooth.BluetoothDeviceView;
import ca.renbevik.adapt.Bluetooth.BluetoothListItemAdapter;
import ca.renbevik.adapt.Helper.ObjQuery;
import ca.renbevik.adapt.Helper.Prefs;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;

import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.OnBalloonClickListener;
import com.skydoves.balloon.overlay.BalloonOverlayRoundRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Builds its Dialog by hand in onCreateDialog and dereferences Tools.AppMainActivity and
 * Tools.bluetoothLink.mBluetoothAdapter there, so both must be set before the fragment is shown.
 */
public class BluetoothListDialog extends OnDismissDialogFragment implements LifecycleOwner {
    final String UART_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public UUID UART_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    final String OTA_UPDATE_SERVICE  = "00060000-f8ce-11e4-abf4-0002a5d5c51b";
    public static final UUID UUID_BLUESMIRF_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final String UUID_BLUESMIRF = "00001101-0000-1000-8000-00805f9b34fb";
    ImageView imgLogo;
    ListView myListView;
    Button btnScan;
    Button btnGoToSettings;
    View view;
    private LinearLayout llCollapsibleContent;
    private PopupWindow helpPopup;

    BluetoothListItemAdapter aAdapter;
    BluetoothDeviceView selectedItem;
    int selectedPosition;
    private static String TAG = "BLEUART";
    Context context;
    /**
     * Taken from the adapter in onCreateDialog; when the adapter returns none, scanForBLEDevices
     * returns at once and the Scan button click skips scanning.
     */
    public BluetoothLeScanner scanner;
    /**
     * Holds the latest thread started to call startScan; each call to scanForBLEDevices replaces
     * it.
     */
    Thread mScanThread;

    private void scanResult() {
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so each resume and pause pair registers and
        // removes the receiver once.
        Tools.AppMainActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get parameters to set up the dialog
        Bundle args = this.getArguments();

        LayoutInflater li = Tools.AppMainActivity.getLayoutInflater();
        // The application context is what the balloons are built with and what the first-boot
        // preference is read and written through.
        context = Tools.AppMainActivity.getApplicationContext();

        args.getString(this.getString(R.string.ARGS_WINDOW_TYPE));

        view = li.inflate(R.layout.bluetooth_popup, null);
        myListView = view.findViewById(R.id.BTList);
        btnScan = view.findViewById(R.id.btnScan);
        // Stays disabled until mStopRunnable runs at the end of a full scan, so a second scan
        // cannot be started from the button while one is in progress.
        btnScan.setEnabled(false);

        imgLogo = view.findViewById(R.id.imgLogo);

        TextView textViewLink = view.findViewById(R.id.textViewLink);
        SpannableString spannableString = new SpannableString("Visit our website to signup as certified dealer");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dealers.example/signup"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link underlined and white instead of the default link colour.
                ds.setUnderlineText(true);
                ds.setColor(Color.WHITE);
            }
        };
        // Only "Visit our website" is clickable
        spannableString.setSpan(clickableSpan, 0, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The span set above ends at exclusive index 17, and "Visit our website" is 5 + 1 + 3 + 1
        // + 7 = 17 characters, so the span stops just before the following space.
        textViewLink.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        textViewLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Initialize views
        llCollapsibleContent = view.findViewById(R.id.llCollapsibleContent);

        TextView tvHeader = view.findViewById(R.id.tvHeader);
        tvHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });


        btnGoToSettings = view.findViewById(R.id.btnGoToSettings);
        btnGoToSettings.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }

        });

        // Stops any running BLE scan first and rebuilds the list from bonded devices before
        // scanning, so the RSSI updates land on fresh entries; with a null scanner the list is
        // still refreshed but no scan starts.
        btnScan.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View arg0) {
                stopScan();
                getPairedDevices();
                if (scanner != null) {
                    btnScan.setEnabled(false);
                    btnScan.setText("Scanning...");
                    scanForBLEDevices();
                }
            }
        });

        ImageButton btnHelp = view.findViewById(R.id.btnHelp);
        // In each balloon, setHeight(Integer.MIN_VALUE) is the Balloon library's wrap-content
        // value, so the bubble grows to fit its text.
        Balloon balloon = new Balloon.Builder(context)
                .setWidthRatio(0.5f)
                .setIsVisibleOverlay(true)
                .setOverlayColorResource(R.color.overlay_color)
                .setOverlayShape(new BalloonOverlayRoundRect(18f, 18f))
                .setHeight(Integer.MIN_VALUE)
                .setText("Scan for nearby devices \r\n\r\nPress this button to start scanning for nearby devices. \r\n\r\nNote: Usually, previous LINK version using Bluetooth dongles starts with 'RNBT-...' and new LINK BLE version with 'Link-...'")
                .setTextColorResource(R.color.color_black)
                .setTextSize(15f)
                .setTextGravity(Gravity.LEFT)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowSize(10)
                .setArrowPosition(0.5f)
                .setPadding(12)
                .setCornerRadius(12f)
                .setBackgroundColorResource(R.color.color_white)
                .setBalloonAnimation(BalloonAnimation.ELASTIC)
                .setLifecycleOwner(this)
                .build();
        /* Block below is to use in case bluetooth is not setup to connect or don't appear in asociated list */
        Balloon noConnectBalloon = new Balloon.Builder(context)
                .setWidthRatio(0.5f)
                .setIsVisibleOverlay(true)
                .setOverlayColorResource(R.color.overlay_color)
                .setOverlayShape(new BalloonOverlayRoundRect(18f, 18f))
                .setHeight(Integer.MIN_VALUE)
                .setText("No Devices Found. \r\n1. To pair a new device, tap this bubble, or go manually to Settings in your device > Connected devices and then Connection preferences and then Bluetooth > + Pair new device. \r\n\r\n2. Tap 'Link-XXXXXX or RNBT-XXXX' to start the pairing process. Ensure your device is powered on and not in sleep mode. Wait a moment and press Scan again.")
                .setTextColorResource(R.color.color_black)
                .setTextSize(15f)
                .setTextGravity(Gravity.LEFT)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowSize(10)
                .setArrowPosition(0.5f)
                .setPadding(12)
                .setCornerRadius(12f)
                .setBackgroundColorResource(R.color.color_white)
                .setBalloonAnimation(BalloonAnimation.ELASTIC)
                .setLifecycleOwner(this)
                .build();
        /* Block below is to use if the bluetooth is properly setup and found on associated list */
        Balloon connectBalloon = new Balloon.Builder(context)
                .setWidthRatio(0.5f)
                .setIsVisibleOverlay(true)
                .setOverlayColorResource(R.color.overlay_color)
                .setOverlayShape(new BalloonOverlayRoundRect(18f, 18f))
                .setHeight(Integer.MIN_VALUE)
                .setText("Connect to your device \r\nTap this button to connect if it is the device you intend to use.")
                .setTextColorResource(R.color.color_black)
                .setTextSize(15f)
                .setTextGravity(Gravity.LEFT)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowSize(10)
                .setArrowPosition(0.5f)
                .setPadding(12)
                .setCornerRadius(12f)
                .setBackgroundColorResource(R.color.color_white)
                .setBalloonAnimation(BalloonAnimation.ELASTIC)
                .setLifecycleOwner(this)
                .build();

        // Shown automatically on first boot by the delayed runnable below, and again whenever the
        // logo is tapped.
        Balloon firstBootBalloon = new Balloon.Builder(context)
                .setWidthRatio(0.5f)
                .setIsVisibleOverlay(true)
                .setOverlayColorResource(R.color.overlay_color)
                .setOverlayShape(new BalloonOverlayRoundRect(18f, 18f))
                .setHeight(Integer.MIN_VALUE)
                .setText("Thank you \n\nThe LINK IT 3.0.9 update is now installed.\n\nThis version includes compatibility with the updated LINK control box software, utilizing BLE to replace Bluetooth.\n\nThe Bluetooth dongle is no longer required for the new LINK units. Please pair the LINK unit directly with the tablet.\n\nClick the 'Can't find your device?' button below for guidance.\n\nYou will need the Bluetooth serial number and password provided with the LINK unit.")
                .setTextColorResource(R.color.color_black)
                .setTextSize(15f)
                .setTextGravity(Gravity.LEFT)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowSize(10)
                .setArrowPosition(0.5f)
                .setPadding(12)
                .setCornerRadius(12f)
                .setBackgroundColorResource(R.color.color_white)
                .setBalloonAnimation(BalloonAnimation.ELASTIC)
                .setLifecycleOwner(this)
                .build();
        // Tapping this bubble opens the system Bluetooth settings through the main activity.
        noConnectBalloon.setOnBalloonClickListener(new OnBalloonClickListener() {
            @Override
            public void onBalloonClick(@NonNull View view) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                Tools.AppMainActivity.startActivity(intent); // Start the Bluetooth settings intent
            }
        });

        // Set the click listener for the help button
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balloon.showAsDropDown(btnScan);

                // Delayed accessing the first child of ListView to display connectBalloon
                Handler handler = new Handler();
                // The 8000 ms delay equals the 3000 ms BLE period plus the 5000 ms discovery
                // period, so if a scan starts at the same moment the check runs about when it
                // ends.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // When the list is scrolled away from the top nothing further happens and
                        // the first balloon stays up.
                        if (myListView.getFirstVisiblePosition() == 0) {
                            View firstListItem = myListView.getChildAt(0);
                            if (firstListItem != null) {
                                // A first row without a btnConnect view leaves the first balloon
                                // up; a null first child means no rows are drawn, which leads to
                                // the "No Devices Found" bubble.
                                Button btnConnectInList = firstListItem.findViewById(R.id.btnConnect);
                                if (btnConnectInList != null) {
                                    balloon.dismiss();
                                    connectBalloon.showAsDropDown(btnConnectInList);
                                }
                            } else {
                                balloon.dismiss();
                                noConnectBalloon.showAsDropDown(btnScan);
                            }
                        }
                    }
                }, 8000);
            }
        });

        // Long press on the logo skips the device list
        imgLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Tools.InitConnections();
                FragmentLayout.LoadUIOnConnection(true);
                Tools.dismissBluetoothList();
                // Returning true consumes the long press, so the plain click listener below does
                // not also fire.
                return true;
            }
        });

        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstBootBalloon.showAsDropDown(imgLogo);
            }
        });


        // Built on the main activity rather than the fragment's own context, with the inflated
        // view as its whole content.
        Dialog menuDialog = new Dialog(Tools.AppMainActivity);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(view);
        // Taps outside the window do not close it; setCancelable below additionally controls the
        // back button.
        menuDialog.setCanceledOnTouchOutside(false);

        menuDialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        WindowManager.LayoutParams menuLayoutParam = menuDialog.getWindow().getAttributes();

        // Missing keys read as 0, and 0.0 for the dim amount, so the caller supplies all of them;
        // with TOP | LEFT gravity, x and y are offsets from the top-left corner.
        menuLayoutParam.x = args.getInt(this.getString(R.string.ARGS_POS_X));
        menuLayoutParam.y = args.getInt(this.getString(R.string.ARGS_POS_Y));
        menuLayoutParam.width = args.getInt(this.getString(R.string.ARGS_WIDTH));
        menuLayoutParam.height = args.getInt(this.getString(R.string.ARGS_HEIGHT));
        menuLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
        menuLayoutParam.dimAmount = args.getFloat(this.getString(R.string.ARGS_DIM_AMMOUNT));

        // The flag defaults to false, which leaves the fragment cancelable.
        if (args.getBoolean(this.getString(R.string.ARGS_MODAL), false))
            this.setCancelable(false);

        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges when the given
        // position or size exceeds them.
        menuLayoutParam.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;


        IntentFilter filter = new IntentFilter();
        // Actions for device discovery broadcasts
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The adapter is built on the shared list itself, so edits to Tools.devicesList followed
        // by notifyDataSetChanged appear in the ListView.
        aAdapter = new BluetoothListItemAdapter(Tools.devicesList, context);
        myListView.setAdapter(aAdapter);

        scanner = Tools.bluetoothLink.mBluetoothAdapter.getBluetoothLeScanner();

        // While a permission request is pending the first scan is skipped; onResume runs the same
        // two calls once it returns.
        if (!Tools.getIsRequestingPermission()) {
            getPairedDevices();
            scanForBLEDevices();
        }

        // Wait for the views to be initialized and then show the balloon
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The one-second delay lets the views be laid out so the balloon has an anchor;
                // the flag is cleared right after showing, so later dialogs skip it.
                if (Prefs.isFirstBoot(context)) {
                    Log.d(TAG, "First boot detected");
                    firstBootBalloon.showAsDropDown(imgLogo);
                    Prefs.setFirstBoot(context, false);
                    Log.d(TAG, "First boot flag set to false");
                } else {
                    Log.d(TAG, "Not the first boot");
                }
            }
        }, 1000); // 1 second delay

        return menuDialog;
    }

    /**
     * Flips between GONE and VISIBLE; INVISIBLE counts as not GONE, so it becomes GONE.
     */
    public void togglePanel() {
        if (llCollapsibleContent.getVisibility() == View.GONE) {
            llCollapsibleContent.setVisibility(View.VISIBLE);
        } else {
            llCollapsibleContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register for broadcasts when a device is discovered.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Only ACTION_FOUND is registered here, so discovery-finished broadcasts never reach
        // mReceiver.
        Tools.AppMainActivity.registerReceiver(mReceiver, filter);

        // Check if we are requesting permissions
        if (!Tools.getIsRequestingPermission()) {
            // Get stored devices
            getPairedDevices();

            // Runs after the receiver is registered, so classic discovery results started by this
            // scan are delivered.
            scanForBLEDevices();
        }
    }

    /**
     * Only ever makes the empty-state text, settings button and link visible; passing false leaves
     * their visibility unchanged. The views are looked up from view on each call.
     */
    private void updateEmptyState(boolean isEmpty) {
        TextView tvEmptyState = view.findViewById(R.id.tvEmptyState);
        Button btnGoToSettings = view.findViewById(R.id.btnGoToSettings);
        TextView textViewLink = view.findViewById(R.id.textViewLink);

        if (isEmpty) {
            tvEmptyState.setVisibility(View.VISIBLE);
            btnGoToSettings.setVisibility(View.VISIBLE);
            textViewLink.setVisibility(View.VISIBLE);
        }
    }

    private void scanForBluetoothDevices() {
        // Cancels a discovery already in progress so startDiscovery starts a fresh one; the 5000
        // ms stop timer is posted whether or not the start succeeded, so the Scan button is
        // re-enabled either way.
        Log.d("START BLUETOOTH DISC", "Starting bluetooth standard discovery");
        if (Tools.bluetoothLink.mBluetoothAdapter.isDiscovering()) {
            Tools.bluetoothLink.mBluetoothAdapter.cancelDiscovery();  // Stop any ongoing discovery
        }
        boolean isDiscoveryStarted = Tools.bluetoothLink.mBluetoothAdapter.startDiscovery();
        if (isDiscoveryStarted) {
            Log.d("Bluetooth", "Discovery started successfully.");
        } else {
            Log.d("Bluetooth", "Failed to start discovery.");
        }

        // Stop classic Bluetooth discovery after 5 seconds if not already stopped
        bluetoothHandler.postDelayed(mStopRunnable, 5000);
    }

    /**
     * Created with the fragment, on the thread constructing it, and only used to post
     * mStopRunnable.
     */
    private Handler bluetoothHandler = new Handler();
    /**
     * Runs 5000 ms after discovery starts and is the last step of a scan: it cancels discovery if
     * still running, restores the Scan button and checks for an empty list.
     */
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (Tools.bluetoothLink.mBluetoothAdapter.isDiscovering()) {
                Tools.bluetoothLink.mBluetoothAdapter.cancelDiscovery();
            }
            Log.d("STOP BLUETOOTH DISC", "Stopping bluetooth standard discovery");
            btnScan.setEnabled(true);
            btnScan.setText("Scan");
            // For example, with no bonded device passing the checks the size is 0 and the
            // empty-state views appear.
            updateEmptyState(Tools.devicesList.size() == 0);
        }
    };

    /**
     * Empties the shared list before refilling it, so devices no longer bonded disappear; an empty
     * bonded set leaves the list empty.
     */
    private void getPairedDevices() {
        // Clear existing devices
        Tools.devicesList.clear();

        Set<BluetoothDevice> pairedDevices = Tools.bluetoothLink.mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Exceptions from one device are swallowed so the rest of the bonded set is still
                // processed.
                try {
                    // Add the device to the devices list if it is not already present
                    if (isValidBluesmirf(device)) {
                        // The UUID check runs first, so a device that also has "link-" in its name
                        // is listed with false as the second argument; both kinds start with 0 as
                        // the third argument.
                        addToDevicesListIfNotPresent(new BluetoothDeviceView(device, false, 0));
                    } else if (isValidBle(device)) {
                        addToDevicesListIfNotPresent(new BluetoothDeviceView(device, true, 0));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Matches on deviceName only. For example, two bonded devices both named "Link-A" give one
     * row, and the second only overwrites the first row's rssi.
     */
    private void addToDevicesListIfNotPresent(BluetoothDeviceView deviceView) {
        boolean deviceExists = false;
        int existingDeviceIndex = -1;

        for (int i = 0; i < Tools.devicesList.size(); i++) {
            if (Tools.devicesList.get(i).deviceName.equals(deviceView.deviceName)) {
                deviceExists = true;
                existingDeviceIndex = i;
                break;
            }
        }

        if (!deviceExists) {
            Tools.devicesList.add(deviceView);
            Log.i("VALID DEVICE ", deviceView.toString());
            aAdapter.notifyDataSetChanged();
        } else if (existingDeviceIndex != -1) {
            // Update RSSI
            Tools.devicesList.get(existingDeviceIndex).rssi = deviceView.rssi;
            aAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the first entry whose deviceName equals the given name; a name with no entry is
     * ignored, so devices that are found but not bonded never appear in the list.
     */
    private void updateRssi(String deviceName, int rssi) {
        int deviceIndex = -1;
        for (int i = 0; i < Tools.devicesList.size(); i++) {
            if (Tools.devicesList.get(i).deviceName.equals(deviceName)) {
                deviceIndex = i;
                break;
            }
        }

        if (deviceIndex != -1) {
            Tools.devicesList.get(deviceIndex).rssi = rssi;
            aAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles classic discovery results; names are matched case-insensitively against "rnbt-" or
     * "link-" before updateRssi is called.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the RSSI value from the intent. Default value is short.MIN_VALUE.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                String deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                Log.d("FOUND BT", deviceName != null ? deviceName : "Unknown name");

                // Filter devices with the desired names
                if (deviceName != null && (deviceName.toLowerCase().contains("rnbt-") || deviceName.toLowerCase().contains("link-"))) {
                    updateRssi(deviceName, rssi);
                }
            }
        }
    };
    /**
     * Replaced with a new Handler on each scan; it only carries the 3000 ms stop runnable.
     */
    Handler mHandler = null;

    /**
     * Runs on mScanThread; returns without scanning when the adapter is missing or switched off,
     * and the stop timer posted by scanForBLEDevices still runs afterwards.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (Tools.bluetoothLink.mBluetoothAdapter == null || !Tools.bluetoothLink.mBluetoothAdapter.isEnabled())
                return;
            List<ScanFilter> filters = new ArrayList<>();
            // An empty filter list means no filtering by the scanner, and a report delay of 0
            // delivers each result to onScanResult as soon as it arrives.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0).build();
            scanner.startScan(filters, settings, scanCallback);
        }
    };


    ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String devName = result.getDevice().getName();
            Log.d("FOUND SOMETHING", devName != null ? devName : "Unknown name");
            // Only "link-" names are passed on here, unlike mReceiver, which also accepts "rnbt-".
            if (devName != null && devName.toLowerCase().contains("link-")) {
                updateRssi(devName, result.getRssi());
            }
        }

        // Failures are ignored; the timers posted by scanForBLEDevices still stop the scan and
        // start discovery, so the Scan button is re-enabled at the end.
        @Override
        public void onScanFailed(int errorCode) {
        }

    };

    // BLE scan, followed by classic Bluetooth discovery
    public void scanForBLEDevices() {

        // Timeline of one call: at 0 ms the LE scan starts on a new thread, at 3000 ms stopScan
        // runs and classic discovery starts, and at 8000 ms mStopRunnable ends discovery and
        // re-enables Scan.
        Log.d("START SCAN", "SCAN NOW");

        // Returns before the button is touched, so with no scanner the button keeps whatever state
        // it had.
        if (scanner == null)
            return;
        try {

            btnScan.setText("Scanning...");
            btnScan.setEnabled(false);

            // Stops scanning after 3 seconds.
            final long SCAN_PERIOD = 3000;
            // Created on the calling thread, the UI thread, so the stop runnable can safely start
            // discovery and later update the views.
            mHandler = new Handler();
            mScanThread = new Thread(mScanRunnable);
            mScanThread.start();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("STOP SCAN AUTO", "Stop Handler Automatically");
                    stopScan();
                    scanForBluetoothDevices(); // Start classic Bluetooth discovery after BLE scan stops
                }
            }, SCAN_PERIOD);
        } catch (Exception e) {

            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Stops only the LE scan reporting to scanCallback; classic discovery is cancelled separately
     * by mStopRunnable.
     */
    public void stopScan() {


        scanner.stopScan(scanCallback);
    }

    public static boolean isValidBluesmirf(BluetoothDevice device) {
        // getUuids can return null, for example when no service UUIDs are cached for the device,
        // which is treated as not valid.
        ParcelUuid[] parcels = device.getUuids();
        if (parcels != null) {
            for (int i = 0; i < parcels.length; i++) {
                Log.i("PARCEL", parcels[i].toString());
            }
        }
        if (parcels != null && parcels.length > 0) {

            // Passes ObjQuery.any a predicate comparing each UUID with UUID_BLUESMIRF_DEVICE and
            // returns its result.
            return ObjQuery.any(parcels, new ObjQuery.IPredicate<ParcelUuid>() {
                @Override
                public boolean predicate(ParcelUuid itm) {
                    return itm.getUuid().equals(UUID_BLUESMIRF_DEVICE);
                }
            });
        } else {
            return false;
        }

    }

    /**
     * True when the name contains "link-" in any letter case; a null name or any exception from
     * getName yields false.
     */
    public static boolean isValidBle(BluetoothDevice device) {
        try {
            String deviceName = device.getName();
            if (deviceName != null && deviceName.toLowerCase().contains("link-")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public Lifecycle getLifecycle() {
        return null;
    }

}
