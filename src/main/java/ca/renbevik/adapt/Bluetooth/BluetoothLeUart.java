/*
 * Connects an Android phone to a BLE peripheral that offers a UART-style service or a
 * firmware-update service, and drives both through one BluetoothGatt client. A device whose name
 * contains "link-" is chosen by scanning or from the bonded list. The connect callback starts
 * service discovery, and discovery sets up the matching characteristics and notifications. UART
 * data goes out through write and comes back as notifications appended to a string buffer, which
 * getAvailableBytes and getReceivedPacket drain. Firmware update is a state machine:
 * prepareFileWrite loads the file, each command records its state in PREF_BOOTLOADER_STATE, and
 * the bootloader's reply is parsed against that state and fed back into processOTAStatus to choose
 * the next command. The GATT client, update characteristic and main-thread handler are static, so
 * all instances share them.
 */
package ca.renbevik.adapt.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import ca.renbevik.adapt.Bluetooth.OTA.AppInfo;
import ca.renbevik.adapt.Bluetooth.OTA.CheckSumUtils;
import ca.renbevik.adapt.Bluetooth.OTA.ConvertUtils;
import ca.renbevik.adapt.Bluetooth.OTA.CustomFileReader_v1;
import ca.renbevik.adapt.Bluetooth.OTA.Data;
import ca.renbevik.adapt.Bluetooth.OTA.EIV;
import ca.renbevik.adapt.Bluetooth.OTA.Header;
import ca.renbevik.adapt.Bluetooth.OTA.Logger;
import ca.renbevik.adapt.Bluetooth.OTA.OTAFirmwareReceiver_v1;
import ca.renbevik.adapt.Bluetooth.OTA.OTAFirmwareWrite_v1;
import ca.renbevik.adapt.Bluetooth.OTA.OTAFlashRowModel_v1;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// Implements access to BLE UART
public class BluetoothLeUart extends BluetoothGattCallback {
    private static String TAG = "BLEUART";

    public static BluetoothLeUart mInstance;
    /**
     * Pseudo-state that starts the update flow: processOTAStatus treats it as "send
     * enter-bootloader from row 0", and a finished state 9 without a row to redo is rewritten to
     * it.
     */
    private static final int BEGIN = 2;
    public static final int SEND_DATA_WITHOUT_RESPONSE_DELAY = 250;

    /*
        new BLEUART class variables
    */
    final String UART_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public UUID UART_UUID = UUID.fromString(UART_SERVICE);
    /**
     * write sends to TX. onCharacteristicChanged appends notifications from RX to packetReceived.
     */
    public UUID TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public UUID RX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor that setupUART and setupOTA write with ENABLE_NOTIFICATION_VALUE to switch
     * notifications on.
     */
    public UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The switch in onServicesDiscovered compares these string constants with UUID.toString
     * output, which is lowercase, so the constants must stay lowercase to match.
     */
    final String OTA_UPDATE_SERVICE = "00060000-f8ce-11e4-abf4-0002a5d5c51b";
    public UUID OTA_UPDATE_SERVICE_UUID = UUID.fromString(OTA_UPDATE_SERVICE);
    public UUID OTA_SERVICE_UUID = UUID.fromString(OTA_UPDATE_SERVICE);

    final String OTA_CHARACTERISTIC = "00060001-f8ce-11e4-abf4-0002a5d5c51b";
    public UUID OTA_CHARACTERISTIC_UUID = UUID.fromString(OTA_CHARACTERISTIC);


    private static final boolean USE_SEND_DATA_WITHOUT_RESPONSE = false;
    /**
     * Largest payload per OTA data command. It is copied into mMaxDataSize, and writeData uses it
     * to split a flash row.
     */
    final int WRITE_WITH_RESP_MAX_DATA_SIZE = 133;
    final int MTU_NUM_BYTES_TO_SUBTRACT = 3;
    public final String DEFAULT_APP_BAUDRATE ="19200";
    public final String DEFAULT_BOOTLOADER_BAUDRATE = "57600";

    public String getAddress() {
        return deviceFoundByScan.getAddress();
    }

    /**
     * Set on each successful connect in onConnectionStateChange; unpairDevice acts on it.
     */
    public BluetoothDevice connectedDevice;
    /**
     * Set by the scan callback or the bonded search. getAddress reads it and throws if neither has
     * run yet.
     */
    public BluetoothDevice deviceFoundByScan;

    /* OTA Upgrade */
    private Map<String, List<OTAFlashRowModel_v1>> mFileContents;

    /**
     * startOTA resets these counters. The program retry count also resets for each new row, and
     * the sync count resets on any good reply other than state 53.
     */
    private int mProgramRetryNum;
    private int mFlowRetryNum;
    private int mSyncRetryNum;

    private static final int PROGRAM_RETRY_LIMIT = 10;
    private static final int FLOW_RETRY_LIMIT = 10;
    private static final int SYNC_RETRY_LIMIT = 100;

    /**
     * Read from the file header at BEGIN and passed into every OTA command that follows.
     */
    private byte mCheckSumType;
    private byte mActiveApp;
    private boolean mReprogramCurrentRow;
    /**
     * Bound to the main looper. Service discovery and every chunked OTA write run on the main
     * thread through it.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private CountDownLatch mtuLatch;


    /* Flag to indicate that ota exit bootloader command has been sent */
    private static boolean mOtaExitBootloaderCmdInProgress = false;

    /**
     * One permit, so at most one OTA chunk is in flight. writeOTABootLoaderCommandNoResponse takes
     * the permit for each chunk. onCharacteristicWrite gives it back, or the sender does when a
     * chunk never went out.
     */
    public static Semaphore writeSemaphore = new Semaphore(1);

    private final int mMaxDataSize;

    /*
        new BLEUART variables
    */
    BluetoothDeviceView mBluetoothDevice;
    /**
     * Static, so all instances share one client; each constructor resets it to null.
     */
    private static BluetoothGatt mBluetoothGatt;

    private BluetoothDevice device;

    /* UART tx and rx characteristics */
    private BluetoothGattCharacteristic tx, rx;
    private static BluetoothGattCharacteristic ota;

    /**
     * Number of update records. The default stands until prepareFileWrite reads a file
     * successfully.
     */
    public int bootloaderTotalLines = 636;

    /**
     * UART receive buffer: notifications append text to it, and getReceivedPacket removes from its
     * front.
     */
    private String packetReceived = "";

    public boolean isScanning = true;
    public boolean isConfiguringBaudrate = false;


    /**
     * State of the last OTA command sent. The bootloader's reply is parsed against it and then
     * passed to processOTAStatus.
     */
    public int PREF_BOOTLOADER_STATE = 56;
    /**
     * Index into the DATA list of the row being programmed.
     */
    public int PREF_PROGRAM_ROW_NO = 0;
    /**
     * Byte offset in the current row where the next data chunk starts. It is non-zero only between
     * incremental send-data commands.
     */
    public int PREF_PROGRAM_ROW_START_POS = 0;
    private boolean isMtuRequested = false;
    private boolean isMtuRequestedDFU = false;

    private android.bluetooth.BluetoothManager mBluetoothManager;
    public BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;

    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    private boolean mConnected;
    private Context mContext;
    private BluetoothOTACallback listener;

    private ArrayList<byte[]> messageQueue = new ArrayList<>();
    private boolean isSending = false;


    /**
     * Set by onServicesDiscovered: true when the update service was found, false for the UART
     * service.
     */
    public boolean isLinkDFU =false;
    public boolean isWaitingForBond = false;
    public boolean isWaitingForPairedConnect = false;
    /**
     * When true, setupOTA starts the firmware update as soon as OTA notifications are on.
     * setupUART clears it.
     */
    public boolean forceConnect = false;

    private Handler mScanHandler = null;
    /**
     * Runs on mScanThread and only starts the asynchronous scan, so the thread ends at once;
     * results arrive on scanCallback.
     */
    private final Runnable mScanRunnable = new Runnable() {
        public void run() {
            if (adapter != null && adapter.isEnabled()) {
                scan();
            }
        }
    };
    /**
     * Latest state reported to onConnectionStateChange; isConnected reads only this.
     */
    public int currentState =BluetoothGatt.STATE_DISCONNECTED;

    public BluetoothLeUart(Context context) {
        // Every instance sets up the Bluetooth state, so one rebuilt after a disconnect can
        // connect again; the latest is kept in mInstance.
        mInstance = this;
        mContext = context.getApplicationContext();

        this.listener = null;

        mBluetoothGatt = null;
        mBluetoothManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = mBluetoothManager.getAdapter();

        // The platform returns null here while Bluetooth is off, and scanForDevices then does
        // nothing.
        scanner = this.adapter.getBluetoothLeScanner();
        tx = null;
        rx = null;
        ota = null;

        // Fixed at 133 bytes, independent of the negotiated MTU. Each OTA command built from it is
        // later split into MTU-sized chunks on the wire.
        mMaxDataSize = WRITE_WITH_RESP_MAX_DATA_SIZE;
    }


    /**
     * Null is allowed, because every notify helper checks the listener before calling it.
     */
    public void setBluetoothOTACallbacks(BluetoothOTACallback callback) {
        this.listener = callback;
    }

    /* Scanning Code */
    Thread mScanThread;

    /**
     * Starts a scan that lasts at most 5 seconds and ends early when onScanResult finds a matching
     * device. Exceptions are logged, not thrown.
     */
    public void scanForDevices() {

        if (scanner != null) {
            try {
                // stopScan clears mScanThread, so a call during a scan starts no second one.
                if (mScanThread != null) {
                    return;
                }

                // new Handler() binds to the calling thread's looper, so this method must be
                // called on a thread that has one; the 5 s stop runs there.
                mScanHandler = new Handler();

                mScanThread = new Thread(mScanRunnable);
                isScanning = true;

                mScanThread.start();

                //stop scanning after 5s
                this.mScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Handler", "Running Handler");
                        stopScan();
                    }
                }, 5000);

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }

        }
    }

    //new async scan
    private void scan() {
        List<ScanFilter> filters = new ArrayList <ScanFilter>();

        // One filter a service: a device matches either filter.
        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(UART_UUID.toString())).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(OTA_UPDATE_SERVICE_UUID.toString())).build());
        // Low-latency mode trades battery for the fastest discovery within the 5 s window.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters,settings, scanCallback);
    }

    public void connectToDevice(BluetoothDeviceView deviceView) {
        device = deviceView.device;
        this.closeGatt();
        // autoConnect is true, so the platform may keep trying in the background rather than fail
        // at once. Callbacks come to this object.
        mBluetoothGatt = device.connectGatt(mContext, true, this);
    }

    public boolean openConnection(BluetoothDeviceView bluetoothDevice) {

        this.mBluetoothDevice = bluetoothDevice;
        // A fresh latch for each call, so a count-down from an earlier connection cannot release
        // this wait.
        mConnectLatch = new CountDownLatch(1);

        this.connectToDevice(mBluetoothDevice);

        // Wait until the connection is complete
        try {
            // onConnectionStateChange counts mConnectLatch down once connected; an autoConnect
            // link gets up to CONNECT_TIMEOUT_MS to come up.
            mConnectLatch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        } catch (Exception ex) {
            Log.d("DEBUG", "Error waiting for connection");
        }

        // If the connection failed, close the connection
        if (mConnected == false) closeGatt();

        // Return true if connected
        return mConnected;
    }

    /**
     * Releases the client and clears the static reference, so later null checks see no client.
     */
    public void closeGatt(){
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean connectGatt(BluetoothDevice device){
        // Forces the LE transport. True only means a client object was created, not that the link
        // is up. Any previous client is closed first.
        this.closeGatt();
        mBluetoothGatt = device.connectGatt(mContext, true, this, BluetoothDevice.TRANSPORT_LE);

        if(mBluetoothGatt != null){
            return true;
        }
        return false;
    }

    /**
     * Calls the hidden BluetoothGatt.refresh through reflection to drop cached services before
     * discovery. Any failure, including the method being absent, yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        }
        catch (Exception exception) {
            Logger.i("An exception occurred while refreshing device");
        }
        return false;
    }

    private CountDownLatch mWriteLatch;
    private CountDownLatch mReadLatch;
    private CountDownLatch mConnectLatch = new CountDownLatch(1);
    private static final long CONNECT_TIMEOUT_MS = 5000;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        synchronized (this){
            this.currentState = newState;
        }
        Log.d("DEBUG", "CONNECTION STATE:" + newState + " STATUS:" + status);
        if (newState == BluetoothGatt.STATE_CONNECTED) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Halts the command layer and empties its queue while services are unknown.
                // setupUART resumes it once UART notifications are on.
                CommunicationsManager.pause();
                CommunicationsManager.cancelCommandsInQueue();
                CommunicationsManager.noPolling = true;
                synchronized (this){
                    mConnected = true;
                    mConnectLatch.countDown();
                    connectedDevice = gatt.getDevice();

                    // Reset so that the next UART or OTA write asks for a larger MTU again on this
                    // link.
                    this.isMtuRequested = false;
                    this.isMtuRequestedDFU = false;
                    isMtuSuccessful = false;
                }



                Log.d("DEBUG", "Connection successful !");
                //browse for services

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDeviceCache(mBluetoothGatt);

                        if (!mBluetoothGatt.discoverServices()) {
                            Log.d("DEBUG", "Error starting service discovery.");
                        }
                    }
                });

                synchronized (this){
                    this.isWaitingForBond = false;
                    this.isWaitingForPairedConnect =false;

                }

            }else{
                // A failed connect leaves mConnected and the latch untouched, so openConnection
                // waits out its full timeout.
                Log.d("DEBUG", "Error connecting to it. ");
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A dropped link is no longer connected, so openConnection waits for a new one.
            synchronized (this){
                mConnected = false;
            }
        }

        super.onConnectionStateChange(gatt, status, newState);
    }


    private boolean isMtuSuccessful = false;
    //transfer to > 20 bytes
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
        // The new value, less the 3-byte ATT header, becomes the OTA chunk size; on failure the
        // earlier value is kept.
        if(status == BluetoothGatt.GATT_SUCCESS){
            Log.d("MTU Changed", "New MTU: " + mtu);
            isMtuSuccessful = true;
            this.negotiatedMtu = mtu;
        }
    }

    /**
     * Runs setup for each recognized service in the list; status is not checked. A device offering
     * both services gets UART and OTA set up in turn, and isLinkDFU ends with whichever came last.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        List<BluetoothGattService> services = gatt.getServices();
        for(int i = 0 ; i < services.size();i++){
            String uuid = services.get(i).getUuid().toString();


            switch (uuid) {
                case UART_SERVICE: {
                    this.isLinkDFU = false;
                    Log.d("FOUND UART SERV", "SETUP UART " + gatt.getDevice().getName());
                    this.setupUART();
                    CommunicationsManager.resume();
                    break;
                }
                case OTA_UPDATE_SERVICE: {
                    this.isLinkDFU = true;
                    Log.d("FOUND OTA SERV", "SETUP OTA "+ gatt.getDevice().getName());
                    this.setupOTA();
                    break;
                }
            }
        }
        Tools.dismissBluetoothList();
        super.onServicesDiscovered(gatt, status);

    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        //Get message
        Log.d("CHARACTERISTIC CHANGED", characteristic.getUuid().toString() );
        if(characteristic.getUuid().toString().toLowerCase().contains(this.RX_UUID.toString().toLowerCase())) {

            // Decodes the notification as a string from offset 0, so the buffer holds text, not
            // raw bytes.
            String message = characteristic.getStringValue(0);
            Log.d("RX", message);
            // Locked as getReceivedPacket is, so that it cannot drop what arrives meanwhile.
            synchronized (this) {
                this.packetReceived += message;
            }
        }
        if(characteristic.getUuid().toString().contains(this.OTA_CHARACTERISTIC_UUID.toString())){
            byte[] otaByteValue = characteristic.getValue();
            Log.d("PROCESS OTA RESP", otaByteValue.toString());
            // Parses the reply against the state of the last command sent, then lets
            // processOTAStatus choose and send the next command. This step drives the whole
            // update.
            Bundle bundle = OTAFirmwareReceiver_v1.processOTAResponse(PREF_BOOTLOADER_STATE, otaByteValue);
            processOTAStatus(PREF_BOOTLOADER_STATE, bundle);

        }

        super.onCharacteristicChanged(gatt, characteristic);
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // if write successful
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("TX SUCCESS", "Write successful.");
            // is ota characteristic?
            if (characteristic.getUuid().toString().contains(OTA_CHARACTERISTIC_UUID.toString())) {
                writeSemaphore.release();

            }
        } else {
            Log.d("TX ERROR", "ERROR WHILE SENDING");
            // A failed OTA write hands the permit back too, or the next chunk waits forever.
            if (characteristic.getUuid().toString().contains(OTA_CHARACTERISTIC_UUID.toString()))
                writeSemaphore.release();
        }

        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice scannedDevice = result.getDevice();
            String devName = "";
            try {
                devName = scannedDevice.getName();
                Log.d("SCANNED DEVICE", devName);

                // Takes the first result whose name contains "link-", ignoring case, and stops
                // scanning. A device with no name throws inside the try and is skipped.
                if (devName.toLowerCase().contains("link-")) {
                    Log.d("SCANNED UART", devName);

                    deviceFoundByScan = scannedDevice;
                    stopScan();
                }

            } catch (Exception ex) {

            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Leaves mScanThread set, so scanForDevices starts nothing new until stopScan runs,
            // which the 5 s timer still does.
            isScanning = false;
        }

    };

    //get current connection status for this device
    public boolean isConnected(){
        return this.currentState ==BluetoothGatt.STATE_CONNECTED;
    }


    /**
     * Synchronized, so UART writes are serialized. On the first write after a connect it asks
     * twice for a 251-byte MTU, pausing 500 ms and then 1000 ms. The second request covers a first
     * one that returned false. Each wait uses a new latch that nothing here counts down, so it
     * acts as a plain timed pause.
     */
    synchronized public void write(byte[] raw) {

        if(this.isMtuRequested == false) {
          boolean status = mBluetoothGatt.requestMtu(251);
          Log.d("REQUEST MTU STATUS", status + "");
          if(status){
              this.isMtuRequested = true;
          }
            try {
                mWriteLatch = new CountDownLatch(1);
                mWriteLatch.await(500, TimeUnit.MILLISECONDS);

            } catch (Exception ex) {
            }
          status = mBluetoothGatt.requestMtu(251);
            Log.d("REQUEST MTU STATUS", status + "");
            if(status){
                this.isMtuRequested = true;
            }
            try {
                mWriteLatch = new CountDownLatch(1);
                mWriteLatch.await(1000, TimeUnit.MILLISECONDS);

            } catch (Exception ex) {
            }
        }

        try {
            // Uses whatever write type tx has, then pauses 88 ms before returning. If tx is still
            // null before setupUART, the exception is caught and the data is not sent.
            tx.setValue(raw);
            mBluetoothGatt.writeCharacteristic(tx);
            // Wait until the write is done
            try {
                mWriteLatch = new CountDownLatch(1);
                mWriteLatch.await(88, TimeUnit.MILLISECONDS);

            } catch (Exception ex) {
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Unlike dispose, calls only close. It clears the characteristics, so setupUART or setupOTA
     * must run again before any write.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        tx = null;
        rx = null;
        ota = null;
    }

    public void dispose() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    /**
     * Connects to a bonded device instead of scanning; see searchPairedDevices.
     */
    public boolean openConnection() {
        return this.searchPairedDevices();
    }

    /**
     * Tries bonded devices whose name contains "link-" in the set's order and stops at the first
     * for which connectGatt creates a client. True therefore means an attempt is under way, not
     * that the link is up. deviceFoundByScan is set here too, so getAddress works either way.
     */
    public boolean searchPairedDevices(){

        if(this.adapter == null) return false;
        //search currently paired devices
        Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {

                String devName = device.getName();

                if (devName.toLowerCase().contains("link-")) {

                    isWaitingForPairedConnect = true;
                    this.deviceFoundByScan = device;

                    Log.d("DEBUG", "PAIRED DEVICE FOUND" + devName);
                    if(connectGatt(device)){
                        return true;//connect successful
                    }else{

                        Log.d("CHECK NEXT", "NEXT DEVICE");
                        //connect failure check next
                    }
                }
            }
        }else{
            Log.d("DEBUG", "No paired device");
        }
        return false;
    }

    /**
     * Called by both the 5 s timer and onScanResult, so it can run on a scan that has already
     * stopped.
     */
    public void stopScan() {
        scanner.stopScan(scanCallback);
               isScanning = false;
        mScanThread = null;
    }

    /**
     * Requires that discovery found the UART service, since getService returns null otherwise;
     * onServicesDiscovered calls it only in that case.
     */
    public void setupUART() {
        tx = mBluetoothGatt.getService(this.UART_UUID).getCharacteristic(TX_UUID);
        rx = mBluetoothGatt.getService(this.UART_UUID).getCharacteristic(RX_UUID);

        // Notifications need both this local switch and the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(rx, true);


        // Next update the RX characteristic's client descriptor to enable notifications
        List<BluetoothGattDescriptor> list = rx.getDescriptors();
        for (int i = 0; i < list.size(); i++) {
            Log.d("DESCRIPTOR UUID", String.valueOf(list.get(i).getUuid()));
        }

        BluetoothGattDescriptor desc = rx.getDescriptor(CLIENT_UUID);

        // Only when the descriptor write is issued does the command layer resume with polling on
        // and the pending-connect flags clear.
        if (mBluetoothGatt != null && desc != null && (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean success = mBluetoothGatt.writeDescriptor(desc);
            Log.d("DEBUG", "Notifications enabled : " + success);

            this.forceConnect=false;
            CommunicationsManager.resume();
            CommunicationsManager.noPolling = false;

            this.isWaitingForBond = false;
            this.isWaitingForPairedConnect = false;
        } else {
            Log.d("DEBUG", "enable notify: client config descriptor not found for characteristic");
        }
    }

    private void setupOTA(){

        ota = mBluetoothGatt.getService(this.OTA_UPDATE_SERVICE_UUID).getCharacteristic(OTA_CHARACTERISTIC_UUID);
        mBluetoothGatt.setCharacteristicNotification(ota, true);
        // Next update the OTA characteristic's client descriptor to enable notifications
        List<BluetoothGattDescriptor> list = ota.getDescriptors();
        for (int i = 0; i < list.size(); i++){
            Log.d("DESCRIPTOR UUID", String.valueOf(list.get(i).getUuid()));
        }

        BluetoothGattDescriptor desc = ota.getDescriptor(CLIENT_UUID);
        if (mBluetoothGatt != null && desc != null && (ota.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean success = mBluetoothGatt.writeDescriptor(desc);
            Log.d("DEBUG", "OTA Notifications enabled : " + success);

            this.isWaitingForBond =false;
            this.isWaitingForPairedConnect=false;

            // With forceConnect set, the update starts here as soon as notifications are on;
            // otherwise the caller runs startOTA.
            if(forceConnect) {
                startOTA();
            }
        } else {
            Log.d("DEBUG", "enable notify: client config descriptor not found for characteristic");
        }

    }

    private void notifyOnOTAResponse(byte[] response){
        if (listener != null) {
            this.listener.onOTAResponse(response);
        }

    }

    private void notifyOnOTAReady(){
        if (listener != null) {
            this.listener.onOTAReady();
        }
    }

    /**
     * Its methods run on whichever thread calls processOTAStatus: the GATT callback thread for
     * bootloader replies, or the caller's thread for startOTA.
     */
    public interface BluetoothOTACallback {
        void onOTAReady();
        void onOTAResponse(byte[] response);
        void onOTAProgress();
        void onOTAFinished();
        void onOTAProgressText(String status);
    }

    private void connectFailure()
    {
        rx = null;
        tx = null;
        ota = null;
    }


    /**
     * Starts at 23, the default BLE ATT MTU, so OTA chunks are 20 bytes until onMtuChanged reports
     * a larger value.
     */
    private int negotiatedMtu = 23;

    /**
     * Pauses 25 ms, then returns the length of packetReceived in characters. It returns 0 if the
     * pause is interrupted.
     */
    public int getAvailableBytes(){
        // Give pending notifications a moment to arrive
        try {
            new CountDownLatch(1).await(25, TimeUnit.MILLISECONDS);

        } catch (Exception ex) {
            Log.d("getAvailableBytes", "Error waiting for packetReceived");
            return 0;
        }
        return this.packetReceived.length();

    }
    /**
     * Splits the buffer's bytes at numOfBytesToGet: the front is returned and the rest becomes the
     * new buffer. numOfBytesToGet must lie between 0 and the byte length, or array creation or
     * copying throws. Example: with a buffer of "OK\r\n" and 2, it returns the bytes of "OK" and
     * leaves "\r\n".
     */
    synchronized public byte[] getReceivedPacket(int numOfBytesToGet){

        byte[] packetReceivedArr = this.packetReceived.getBytes();
        byte[] variableToReturnArr = new byte[numOfBytesToGet];

        byte[] remainingPacketReceivedArr = new byte[packetReceivedArr.length-numOfBytesToGet];

        int itrInsideReturnPacket = 0;
        int itrInsideRemainingPacket = 0;
        for(int i =0 ;i < numOfBytesToGet; i++){
            variableToReturnArr[itrInsideReturnPacket] =  packetReceivedArr[i];
            itrInsideReturnPacket++;
        }
        for(int j=numOfBytesToGet; j < packetReceivedArr.length; j++){
            remainingPacketReceivedArr[itrInsideRemainingPacket] =  packetReceivedArr[j];
            itrInsideRemainingPacket++;
        }
        this.packetReceived = new String(remainingPacketReceivedArr);
        return variableToReturnArr;
    }


    /* OTA Upgrade code */

    public void writeOTABootLoaderCommand(final byte[] command, final boolean isExitBootloaderCmd){

        if(this.isMtuRequestedDFU == false) {
            boolean status = mBluetoothGatt.requestMtu(251);

            if (status) {
                Log.d("REQUEST MTU STATUS", status + "");
                this.isMtuRequestedDFU = true;
            }
            try {
                mWriteLatch = new CountDownLatch(1);
                mWriteLatch.await(100, TimeUnit.MILLISECONDS);

            } catch (Exception ex) {
            }
            status = mBluetoothGatt.requestMtu(251);

            if(status){
                Log.d("REQUEST MTU STATUS", status + "");
                this.isMtuRequestedDFU = true;
            }

            try {
                mWriteLatch = new CountDownLatch(1);
                mWriteLatch.await(100, TimeUnit.MILLISECONDS);

            } catch (Exception ex) {
            }
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                writeOTABootLoaderCommandNoResponse(ota, command);
                if (isExitBootloaderCmd)
                    mOtaExitBootloaderCmdInProgress = true;
            }
        });

    }

    /**
     * Sends data on the OTA characteristic in chunks of negotiatedMtu - 3 bytes (the ATT header
     * takes 3), as writes without response. Each chunk first takes writeSemaphore, which
     * onCharacteristicWrite releases when an OTA write completes, so chunks go out one at a time.
     * Example: 50 bytes with an MTU of 23 go as 20, 20 and 10 bytes.
     */
    private void writeOTABootLoaderCommandNoResponse(BluetoothGattCharacteristic chr, byte[] data) {

        int dataDone = 0, mtu = this.negotiatedMtu - 3, rem, dataSize, partialDataSize = 0;

        dataSize = data.length;
        byte[] partialData = new byte[mtu];
        rem = dataSize;

        /* Need to send the data until it is completed */
        do {
            boolean status;
            // Allows up to 21 attempts, 100 ms apart: one try plus 20 retries as retryNo counts
            // down from 20.
            int retryNo = 20;

            try{
                // Block processing the new commands until sending of the current command is finished
                Logger.v("Acquire semaphore");
                // Blocks until the previous chunk's write callback releases the permit. An
                // interrupt is only printed, and the chunk is sent anyway.
                writeSemaphore.acquire();//block until able to acquire semaphore

            }catch(InterruptedException ex){
                ex.printStackTrace();
            }

            /* Split the message into separate blocks if needed */
            if (rem >= mtu) {
                partialDataSize = mtu;
                for (int i = 0; i < partialDataSize; i++)
                    partialData[i] = data[dataDone + i];

                chr.setValue(partialData);

                rem -= partialDataSize;
                dataDone += partialDataSize;
            } else {
                partialDataSize = rem;
                partialData = new byte[partialDataSize];

                for (int i = 0; i < partialDataSize; i++)
                    partialData[i] = data[dataDone + i];

                ota.setValue(partialData);
                rem = 0;
            }

            do {
                //Set characteristic type
                ota.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                /* If the write command fails the write attempt is tried again given no response notification
                 * is received.
                 */
                status = mBluetoothGatt.writeCharacteristic(ota);
                if (status != true) {
                    /* If the write command returns false, then there could be another GATT operation pending.
                     * GATT operation is known to be pending once the GATT callback completion is received.
                     * Hence need to wait for some time to allow the callback to be received.
                     */
                    Logger.v("writeCharacteristic() status: " + false);
                    try {
                        Thread.sleep(100, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            while (status != true && retryNo-- > 0);

            // No write went out, so no callback will release the permit and it is released here.
            // The remaining chunks are still attempted.
            if (!status) {
                Logger.v("Release semaphore");
                writeSemaphore.release();
                Logger.v("writeOTABootLoaderCommand failed!");
            }
        }

        while (rem > 0);
    }

    private void notifyOnOTAProgress(){
        if (listener != null) {
            this.listener.onOTAProgress();
        }
    }
    private void notifyOnOTAFinished(){
        if (listener != null) {
            this.listener.onOTAFinished();
        }
    }
    private void notifyOnOTAProgressText(String text){
        if (listener != null) {
            this.listener.onOTAProgressText(text);
        }
    }

    /* For generated start OTA */

    public int prepareFileWrite(String Path) {
        // Parses the file into the HEADER, APPINFO and DATA lists that processOTAStatus reads, and
        // returns the DATA row count. On a format error, the previous contents and count are kept.
        CustomFileReader_v1 bds = new CustomFileReader_v1(Path);
        try {
            mFileContents = bds.readLines();
            this.bootloaderTotalLines = mFileContents.get("DATA").size();
        } catch (CustomFileReader_v1.InvalidFileFormatException e) {


        }
        return this.bootloaderTotalLines;
    }

    /**
     * Needs prepareFileWrite to have loaded a file first, since BEGIN reads the header. Clears
     * every retry counter and the reprogram flag, then starts the flow at BEGIN with an empty
     * bundle.
     */
    public void startOTA(){
        mFlowRetryNum = 0;
        mProgramRetryNum = 0;
        mSyncRetryNum = 0;
        mReprogramCurrentRow = false;

        processOTAStatus(BEGIN, new Bundle());

    }


    /**
     * Processes current status of bootload operation and send next command
     * to bootloader or report error to the user.
     *
     * @param status  current status of bootload operation
     * @param bundle  data returned by bootloader
     */

    public void processOTAStatus(int status, Bundle bundle)
    {

        /* First check if any flow recovery actions required */
        if (bundle.containsKey("EXTRA_ERROR_OTA")) {
            // An error reply never advances the flow: the cases below update their counters, then
            // the flow restarts with a sync command. Once 10 flow retries are used, the error is
            // only logged and the update stops.
            if (FLOW_RETRY_LIMIT <= mFlowRetryNum) {
                reportError(status, bundle);
                return;
            }

            switch (status) {
                case 53:
                case 9:
                    // State 53 follows a sync, and state 9 follows the enter-bootloader sent after
                    // it. Failures in these retry the sync up to 100 times without counting a flow
                    // retry.
                    if (SYNC_RETRY_LIMIT <= mSyncRetryNum) {
                        reportError(status, bundle);
                        return;
                    }

                    Logger.d(String.format("Sync retry# %d; Flow retry# %d", ++mSyncRetryNum, mFlowRetryNum));
                    break;

                case 55:
                case 73:
                    // When a data or program-row command fails, the same row is marked to be
                    // resent from its start, up to 10 times. After that a flow retry is counted
                    // and the row is no longer marked.
                    if (PROGRAM_RETRY_LIMIT <= mProgramRetryNum) {
                        mReprogramCurrentRow = false;
                        Logger.d(String.format("Flow retry# %d", ++mFlowRetryNum));
                    } else {
                        mReprogramCurrentRow = true;
                        Logger.d(String.format("Reprogramming row# %d; Command retry# %d; Flow retry# %d", PREF_PROGRAM_ROW_NO, ++mProgramRetryNum, mFlowRetryNum));
                    }

                    break;

                default:
                    mReprogramCurrentRow = false;
                    Logger.d(String.format("Flow retry# %d", ++mFlowRetryNum));
                    break;
            }

            // Every recovery restarts with a sync command
            writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTASyncCmd(mCheckSumType), false);
            PREF_BOOTLOADER_STATE = 53;
            return;
        }

        if (bundle.containsKey("EXTRA_ERROR_OTA")) {
            reportError(status, bundle);
            return;
        }


        // A reply to sync sends enter-bootloader and waits in state 9. Any other good reply resets
        // the sync retry count.
        if (status == 53) {
            Header h = (Header) mFileContents.get("HEADER").get(0);
            writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTAEnterBootLoaderCmd(mCheckSumType, h.mProductId), false);
            PREF_BOOTLOADER_STATE = 9;
            notifyOnOTAProgressText("OTA POST SYNC ENTER BOOTLOADER");
            Logger.d("DEBUG", "OTA SYNC");
            return;
        }else{
            this.mSyncRetryNum = 0;
        }


        // Check if need to reprogram current row
        if (status == 9) {
            // State 9 means the sync-and-enter recovery has finished. A row marked for
            // reprogramming is resent from byte 0; otherwise the flow restarts from row 0 through
            // BEGIN. Example: a row fails in state 55 with 3 retries used, the sync and enter
            // complete, then writeEivOrData resends that row.
            if (mReprogramCurrentRow) {
                PREF_PROGRAM_ROW_START_POS = 0;
                mReprogramCurrentRow = false;
                writeEivOrData(PREF_PROGRAM_ROW_NO);
                return;
            }
            PREF_PROGRAM_ROW_NO = 0; // reset on success
            PREF_PROGRAM_ROW_START_POS = 0;   // reset on success
            status = BEGIN; // continue past prior
        }

        // Process current status and launch next command
        if (status == BEGIN) {
            // Begins at row 0 and loads the checksum type and app id from the header for every
            // later command. It then sends enter-bootloader and moves to state 56.
            PREF_PROGRAM_ROW_NO = 0;
            PREF_PROGRAM_ROW_START_POS = 0;
            Header h = (Header) mFileContents.get("HEADER").get(0);
            mCheckSumType = h.mCheckSumType;
            mActiveApp = h.mAppId;
            writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTAEnterBootLoaderCmd(mCheckSumType,h.mProductId), false);
            PREF_BOOTLOADER_STATE = 56;
            notifyOnOTAProgressText("OTA ENTER BOOTLOADER");

        } else if (status == 56) {
            Log.d("OTA ENTER", "CHECK SILICON ID");
            // A reply with no silicon id or revision is turned into an error and reprocessed. The
            // error branch above counts a flow retry and resyncs. Once flow retries are used up,
            // the update just stops.
            if (!bundle.containsKey("EXTRA_SILICON_ID") || !bundle.containsKey("EXTRA_SILICON_REV")) {

                if (FLOW_RETRY_LIMIT > mFlowRetryNum) {
                    Logger.d("ENTER_BOOTLOADER returned no SiliconId and SiliconRev hence retrying the whole flow");
                    bundle.putString("EXTRA_ERROR_OTA", "CYRET_ERR_UNK");
                    processOTAStatus(BEGIN, bundle);
                }
                return;
            }

            // Update state in app
            Header h = (Header) mFileContents.get("HEADER").get(0);
            byte[] siliconId = (byte[]) bundle.getByteArray("EXTRA_SILICON_ID");
            byte siliconRev = bundle.getByte("EXTRA_SILICON_REV");


            Log.d("HEADER SILICON ID", h.mSiliconId + "");
            Log.d("HEADER SILICON ID", h.mSiliconRev+ "");

            // Check whether silicon Id and silicon rev are valid
            if (!Arrays.equals(h.mSiliconId, siliconId) || h.mSiliconRev != siliconRev) {
                // A silicon mismatch ends the update here: no command is sent and no callback
                // fires.
                return;
            }
            Log.d("OTA ENTER", "SILICON ID OK");
            AppInfo ai = (AppInfo) mFileContents.get("APPINFO").get(0);
            // Sends the app start and size from the APPINFO record. The reply in state 76 then
            // starts row 0.
            writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTASetAppMetadataCmd(mCheckSumType, mActiveApp, ai.mAppStart, ai.mAppSize), false);
            PREF_BOOTLOADER_STATE = 76;
            notifyOnOTAProgressText("OTA SET APPLICATION METADATA");

        } else if (status == 76) {
            // After the metadata is set, the current row (0 at this point) is written as EIV or
            // data, depending on its type.
            writeEivOrData(PREF_PROGRAM_ROW_NO);

        } else if (status == 77) {
            // 77 follows an EIV and 73 follows a programmed row; both move on to the next row.
            programNextRow();

        } else if (status == 55) {
            // 55 follows a partial data chunk, so the next chunk of the same row goes out from
            // PREF_PROGRAM_ROW_START_POS.
            writeData(PREF_PROGRAM_ROW_NO);

        } else if (status == 71) {
            writeData(PREF_PROGRAM_ROW_NO);

        } else if (status == 73) {
            programNextRow();

        } else if (status == 49) {
            // The verify reply must carry status 1 to exit the bootloader. Any other value retries
            // the whole flow, and a reply without the status stops silently.
            if (bundle.containsKey("EXTRA_VERIFY_APP_STATUS")) {
                byte verifyAppStatus = bundle.getByte("EXTRA_VERIFY_APP_STATUS");
                if (1 != verifyAppStatus) {
                    if (FLOW_RETRY_LIMIT > mFlowRetryNum) {
                        Logger.d("VERIFY_APP returned INVALID status hence retrying the whole flow");
                        bundle.putString("EXTRA_ERROR_OTA", "CYRET_ERR_UNK");
                        processOTAStatus(BEGIN, bundle);
                    }
                    return;
                }
                writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTAExitBootloaderCmd(mCheckSumType), true);
                PREF_BOOTLOADER_STATE = 59;
                notifyOnOTAProgressText("OTA END BOOTLOADER");
                notifyOnOTAFinished();

            } else {
                return;
            }
        } else if (status == 59) {
            notifyOnOTAProgressText("OTA END SUCCESS");
            notifyOnOTAFinished();
        }
    }


    /**
     * Unpairs current Bluetooth device.
     *
     * @return result of operation.
     */

    public boolean unpairDevice() {
        Boolean result = false;

        try {
             if (this.connectedDevice!= null)
            {
                // Returns false when no device is connected or the call throws. Otherwise it
                // returns the result of the hidden removeBond method.
                result = (Boolean) invokeBluetoothDeviceMethod(this.connectedDevice, "removeBond");
                Logger.i("Un-Pair status: " + result);
            }
            else
                {
                return false;
            }
        } catch (Exception e) {
            Logger.e("Un-Pair: exception: " + e.getMessage());
        }

        return result;
    }

    /**
     * Executes method of bluetooth device by reflection.
     *
     * @param btDevice   device to execute method on.
     * @param methodName name of method to execute.
     * @param params     parameters of the method.
     * @return result of executing the method.
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private static Object invokeBluetoothDeviceMethod(BluetoothDevice btDevice, String methodName, Object... params) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod is given only the name, so only a public method with no parameters is found,
        // and params must then be empty for invoke to accept them.
        Method method = btDevice.getClass().getMethod(methodName);
        method.setAccessible(true);

        return method.invoke(btDevice, params);
    }

    // Programs the next row in the flash
    private void programNextRow() {
        // Moves to the next DATA row, resets its program retries and reports progress. Before the
        // end it writes that row; once the index reaches the row count it sends verify and waits
        // in state 49. Example: with 3 rows, finishing row 2 makes the index 3 and triggers
        // verify.
        int programRowNum = PREF_PROGRAM_ROW_NO;
        int dataSize;

        ++programRowNum;
        mProgramRetryNum = 0;
        dataSize = mFileContents.get("DATA").size();
        notifyOnOTAProgress();
        if (programRowNum < dataSize) {
            PREF_PROGRAM_ROW_NO = programRowNum;
            PREF_PROGRAM_ROW_START_POS = 0;
            writeEivOrData(programRowNum);
        }

        if (programRowNum == dataSize) {
            PREF_PROGRAM_ROW_NO = 0;
            PREF_PROGRAM_ROW_START_POS = 0;
            writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTAVerifyAppCmd(mCheckSumType, mActiveApp), false);
            PREF_BOOTLOADER_STATE = 49;
            notifyOnOTAProgressText("OTA VERIFY APPLICATION");

        }
    }

    /**
     * Only logs the failing state in hex with the error code; no listener is told.
     */
    private void reportError(int status, Bundle bundle) {

        String errorCode = bundle.getString("EXTRA_ERROR_OTA");
        String stmt;
        try {
            stmt = "0x" + Integer.toHexString(status);
        } catch (NumberFormatException e) {
            stmt = "";
        }

        Logger.e(String.format("command %s failed with error: %s", stmt, errorCode));
    }


    /**
     * A row that is neither type sends nothing, so the flow waits with no command outstanding.
     */
    private void writeEivOrData(int row) {
        OTAFlashRowModel_v1 otaFlashRowModel =  mFileContents.get("DATA").get(row);

        if (otaFlashRowModel instanceof EIV) {
            writeEiv(row);
        }
        else if(otaFlashRowModel instanceof Data) {
            writeData(row);
        }
    }

    private void writeData(int row) {
        int dataPos = PREF_PROGRAM_ROW_START_POS;

        byte[] partialData;
        boolean isFullRowMode;
        int remainingSize;

        Data d = (Data) mFileContents.get("DATA").get(row);
        remainingSize = d.mData.length - dataPos;
        // A row whose remaining bytes fit in 133 goes in one program-row command with a CRC32. A
        // longer row goes 133 bytes at a time in send-data commands. Example: a 300-byte row is
        // sent as 133 and 133 in state 55, then the last 34 bytes with the CRC in state 73.
        isFullRowMode = (remainingSize <= mMaxDataSize);
        partialData = new byte[isFullRowMode ? remainingSize : mMaxDataSize];

        for (int i = 0; i < partialData.length; ++i)
            partialData[i] = d.mData[dataPos++];

        if (isFullRowMode) { // Write Data Mode (full row data)
            // The CRC covers all of d.mData, not only the final chunk being sent.
            byte[] crcData = ConvertUtils.intToByteArray((int) CheckSumUtils.crc32(d.mData, d.mData.length));
            writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTAProgramDataCmd(mCheckSumType, d.mAddress, crcData, partialData), false);
            PREF_BOOTLOADER_STATE = 73;
            PREF_PROGRAM_ROW_START_POS = 0; // reset on success
            notifyOnOTAProgressText("OTA PROGRAM ROW");
        } else { // Incremental Data Mode
            writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTASendDataCmd(mCheckSumType, partialData), false);
            PREF_BOOTLOADER_STATE = 55;
            // Saves the offset so the next state-55 reply continues from here.
            PREF_PROGRAM_ROW_START_POS = dataPos;
            notifyOnOTAProgressText("OTA PROGRAM ROW");
        }
    }

    /**
     * Sends the row's EIV value and waits in state 77, whose reply moves on to the next row.
     */
    private void writeEiv(int row) {
        EIV eiv = (EIV) mFileContents.get("DATA").get(row);
        writeOTABootLoaderCommand(OTAFirmwareWrite_v1.OTASetEivCmd(mCheckSumType, eiv.mEiv), false);
        PREF_BOOTLOADER_STATE = 77;
        PREF_PROGRAM_ROW_START_POS = 0; // reset on success
        notifyOnOTAProgressText("OTA SET EIV");
    }
}
