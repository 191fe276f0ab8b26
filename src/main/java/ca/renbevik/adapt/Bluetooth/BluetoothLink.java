package ca.renbevik.adapt.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Tools;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Class sends and received Bluetooth Data from the Adapt Link
 *  It supports BTLE and regular Bluetooth
 */

public class BluetoothLink {

    // Common
    Context mContext;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothConnection bluetoothConnection = new BluetoothConnection();
    private CountDownLatch mWaitLatch;

    // BTSerial vars
    private static BluetoothManager mBluetoothManager;

    // BLE vars
    public static BluetoothLeUart mBluetoothLeManager;

    /**
     * The managers are static, so building another link replaces the managers every instance
     * shares.
     */
    public BluetoothLink(Context context) {
        mContext = context.getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mBluetoothManager = new BluetoothManager(mBluetoothAdapter);
        mBluetoothLeManager = new BluetoothLeUart (mContext);


        Log.d("Created bluetooth Link", "-");
    }

    // A disconnect or dispose nulls the BLE manager: the queries then answer false, a stop has
    // nothing to stop, and a scan rebuilds the manager as openBLEConnection does.
    public boolean isWaitingForBond() {
        return  mBluetoothLeManager != null && (mBluetoothLeManager.isWaitingForBond ||
                mBluetoothLeManager.isWaitingForPairedConnect);
    }

    public boolean isScanningForBLEDevices() {
        return mBluetoothLeManager != null && mBluetoothLeManager.adapter.isDiscovering();
    }

    public boolean isConfiguringBaudrate() {
        return mBluetoothLeManager != null && mBluetoothLeManager.isConfiguringBaudrate;
    }

    public void startScanningBLE() {
        if (mBluetoothLeManager == null)
            mBluetoothLeManager = new BluetoothLeUart (mContext);
        mBluetoothLeManager.scanForDevices();
    }

    public void stopScanningBLE() {
        if (mBluetoothLeManager != null)
            mBluetoothLeManager.stopScan();
    }

    /**
     * Rebuilds the BLE manager if disconnect or dispose has nulled it. Returns true after a fresh
     * open. When already connected it returns the stored flag without reopening; a failed open
     * clears it, as the link it told of has dropped.
     */
    public boolean openBLEConnection(BluetoothDeviceView bluetoothDeviceView) {

        // check if was disposed
        if (mBluetoothLeManager == null) {
            mBluetoothLeManager = new BluetoothLeUart (mContext);
        }

        if (!mBluetoothLeManager.isConnected())
            if(mBluetoothLeManager.openConnection(bluetoothDeviceView)) {

                bluetoothConnection.isConnected = true;
                bluetoothConnection.isBLE = true;
                bluetoothConnection.isLinkDFU = mBluetoothLeManager.isLinkDFU;

                configApplicationBaudrate();

                try {
                    // This latch is never counted down, so the wait always runs the full 1500 ms
                    // unless interrupted. That gives the baud change time to settle before
                    // bootloader setup.
                    mWaitLatch = new CountDownLatch(1);
                    mWaitLatch.await(1500, TimeUnit.MILLISECONDS);
                }
                catch(Exception e) {
                    // Do Nothing...
                }

                Tools.SetupBootloaderFiles();

                return true;
            }
            else
                bluetoothConnection.isConnected = false;

        return bluetoothConnection.isConnected;
    }

    public void closeGatt() {

        if(bluetoothConnection.isBLE)
            mBluetoothLeManager.closeGatt();
    }

    public boolean openBluetoothSerialConnection(BluetoothDeviceView bluetoothDeviceView) {

        if(mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();
        Log.d("Bluetooth Link", "OPENING SERIAL BLUETOOTH CancelDiscovery ? ");

        // Cleared before the open, so a failed serial attempt still leaves the link in serial
        // mode.
        bluetoothConnection.isBLE = false;
        Log.d("Bluetooth Link", bluetoothDeviceView.deviceName + bluetoothDeviceView.connectState);

        // A disconnect or dispose drops the serial manager; the shared first one serves again.
        if (mBluetoothManager == null)
            mBluetoothManager = BluetoothManager.mInstance;

        if(mBluetoothManager.openConnection(bluetoothDeviceView)) {
            bluetoothConnection.isConnected = true;
            bluetoothConnection.isBLE = false;

            Log.d("Bluetooth Link", "CONFIG BAUD");

            configApplicationBaudrate();

            try {
                mWaitLatch = new CountDownLatch(1);
                // Same full 1500 ms pause as the BLE path, between the baud change and bootloader
                // setup.
                mWaitLatch.await(1500, TimeUnit.MILLISECONDS);
            }
            catch(Exception e) {
                // Do Nothing...
            }

            Tools.SetupBootloaderFiles();

            return true;
        }

        return bluetoothConnection.isConnected;
    }

    /**
     * On BLE no baud command is sent; it only marks the connection as up. Serial sends the 19.2
     * setting.
     */
    public void configApplicationBaudrate() {
        // Configure baudrate
        if(bluetoothConnection.isBLE) {

            try {
                Log.d("SETTING BAUDRATE", "19200");
                // Set BLE connection
                CommunicationsManager.setConnectionStatus(true);
            }catch (Exception e) {
                Log.i("UNABLE TO SET BAUD BLE", e.getMessage());
            }
        }
        else {
            Log.d("SETTING BAUDRATE", "19200");
            mBluetoothManager.configBaudrate("19.2");
        }
    }

    /**
     * Firmware transfer uses 57.6 on serial only; BLE has no baud setting here.
     */
    public void configFirmwareBaudrate() {
        if(!bluetoothConnection.isBLE)
            mBluetoothManager.configBaudrate("57.6");
    }

    public void closeConnection() {

        if(bluetoothConnection.isBLE) {
            mBluetoothLeManager.disconnect();
        }
        else {
            mBluetoothManager.closeConnection();
        }

    }

    public void Write_Normal(byte[] data) {

        Log.d("WRITE_NORMAL", data.toString());

            if (bluetoothConnection.isBLE) {
                // BLE writes are dropped while the link is in DFU mode.
                if (!bluetoothConnection.isLinkDFU) {
                    mBluetoothLeManager.write(data);
                }
            } else {
                try {
                    mBluetoothManager.Write_Normal(data);
                } catch (Exception e) {
                }
            }
    }

    public void disconnect() {

        // Only acts when connected. The manager is nulled; openBLEConnection recreates a BLE one
        // and openBluetoothSerialConnection takes the shared serial one back.
        if(bluetoothConnection.isConnected) {

            if(bluetoothConnection.isBLE) {
                if(mBluetoothLeManager != null) {
                    mBluetoothLeManager.disconnect();
                    mBluetoothLeManager = null;
                }
            } else
            {
                if(mBluetoothManager != null) {
                    mBluetoothManager.disconnect();
                    mBluetoothManager = null;
                }
            }

            bluetoothConnection.isConnected = false;
        }
    }

    public void dispose() {

        if(bluetoothConnection.isConnected) {

            if(bluetoothConnection.isBLE) {
                if(mBluetoothLeManager != null) {
                    mBluetoothLeManager.dispose();
                    mBluetoothLeManager = null;
                }
            } else
            {
                if(mBluetoothManager != null) {
                    mBluetoothManager.dispose();
                    mBluetoothManager = null;
                }
            }

            bluetoothConnection.isConnected = false;
        }

    }


    /**
     * Returns 0 if the active manager throws.
     */
    public int getAvailableBytes() {

        int num = 0;

        try {
            if (bluetoothConnection.isBLE) {
                num = mBluetoothLeManager.getAvailableBytes();
            } else {
                num = mBluetoothManager.getAvailableBytes();
            }
        }
        catch (Exception e) {
            Log.d("GET AVAILABLE BYTES", e.getMessage());
        }

        return num;
    }

    public int read(byte[] buffer) throws IOException {
        // Always reads through the serial manager, whatever isBLE says.
        return mBluetoothManager.read(buffer);
    }

    public byte[] getReceivedPacket(int length) {
        // Always reads through the BLE manager.
        return mBluetoothLeManager.getReceivedPacket (length);
    }

    /**
     * Returns 0 after a write and 8192 if the write or the wait throws. The 1 ms latch wait adds a
     * pause after each write. A serial write goes through the serial manager's writeBootloader,
     * which reports a failed write, where Write_Normal would drop it.
     */
    public int writeBootloader(byte[] data) {

        // Write without Wrapping
        try {
            Log.d("WRITING BOOTLOADER", new String(data));
            if (!bluetoothConnection.isBLE)
                return mBluetoothManager.writeBootloader(data);
            Write_Normal(data);
            mWaitLatch = new CountDownLatch(1);
            mWaitLatch.await(1, TimeUnit.MILLISECONDS);
            return 0;
        }
        catch(Exception e) {
            return 8192;
        }
    }
}
