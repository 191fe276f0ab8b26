/*
 * Keeps one RFCOMM serial link to a chosen Bluetooth device: it switches the adapter on, opens a
 * socket with retries and one adapter restart, and exposes the socket's byte streams. Writes go
 * through Write_Normal, while reads poll the available byte count through getAvailableBytes,
 * sleeping in 1 ms steps between polls. configBaudrate builds on these to send a command-mode
 * sequence and a baudrate command, then marks the connection up or drops the socket. The static
 * BluetoothReceiver records adapter state in static flags that cycleBluetooth polls.
 * openConnection must have set the streams before any read or write method is used.
 */
package ca.renbevik.adapt.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BluetoothManager {
    /**
     * Holds the first instance constructed; readWaitingFor reads through it rather than through
     * this, so with several instances those reads use the first one's streams.
     */
    public static BluetoothManager mInstance;

    /**
     * The Serial Port Profile UUID; openConnection opens its socket on it, and
     * isValidBluetoothDevice accepts a device whose first UUID matches it or the second constant.
     */
    public static final String UUID_STRING_SERIAL_DEVICE = "00001101-0000-1000-8000-00805f9b34fb";
    public static final String UUID_STRING_SERIAL_DEVICE2 = "00000000-0000-1000-8000-00805f9b34fb";

    public static final UUID UUID_SERIAL_DEVICE = UUID.fromString(UUID_STRING_SERIAL_DEVICE);
    public static final UUID UUID_SERIAL_DEVICE2 = UUID.fromString(UUID_STRING_SERIAL_DEVICE2);

    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Written only by BluetoothReceiver: true after a STATE_ON broadcast and reset to false by
     * every other state-change broadcast.
     */
    private static boolean bluetoothOn = false;
    /**
     * Set by cycleBluetooth and cleared by BluetoothReceiver on STATE_OFF, which ends
     * cycleBluetooth's first wait loop.
     */
    private static boolean turningOffBluetooth;

    /**
     * Each timed wait creates a fresh one-count latch, and no shown code counts it down, so every
     * await runs to its timeout and acts as a sleep.
     */
    private CountDownLatch mWaitLatch;

    private BluetoothDevice mBluetoothDevice;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Static, so the socket is shared by all instances.
     */
    private static BluetoothSocket mBluetoothSocket;
    private InputStream mInStream;
    private OutputStream mOutStream;

    public final String DEFAULT_APP_BAUDRATE = "19.2";
    public final String DEFAULT_BOOTLOADER_BAUDRATE = "57.6";

    /**
     * Milliseconds configBaudrate waits for each reply.
     */
    private final int READ_TIMEOUT_DELAY = 150;

    /**
     * The adapter may be null; StartBluetooth then falls back to the default adapter.
     */
    public BluetoothManager(BluetoothAdapter adapter) {

        if (mInstance == null)
            mInstance = this;

        mBluetoothAdapter = adapter;

        StartBluetooth();
    }

    /**
     * enable() only requests the change; the outcome arrives later as a broadcast to
     * BluetoothReceiver. Returns silently when the device has no adapter.
     */
    private void StartBluetooth() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter == null) return;

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();

        }
    }

    /**
     * Assumes StartBluetooth found an adapter.
     */
    private void StopBluetooth() {
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    // Bluetooth state receiver
    public static final BroadcastReceiver BluetoothReceiver = new BroadcastReceiver() {
        // Turns adapter state broadcasts into a status line for the UI and into the static flags
        // used by cycleBluetooth.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Bluetooth state changing
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent
                        .getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Cleared before the switch so any state other than STATE_ON leaves it false.
                bluetoothOn = false;

                switch (state) {
                    case BluetoothAdapter.STATE_OFF: // turned off
                        turningOffBluetooth = false;

                        FragmentLayout.UpdatePresetName( "Bluetooth off");
                        break;

                    case BluetoothAdapter.STATE_ON: // turned on
                        FragmentLayout.UpdatePresetName( "Bluetooth on");

                        bluetoothOn = true;
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON: // turning on
                        FragmentLayout.UpdatePresetName("Turning Bluetooth on...");
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF: //turning off
                        FragmentLayout.UpdatePresetName("Turning Bluetooth off...");
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Wait for the Bluetooth Module to turn itself off, then back on. Set a
     * maximum time limit for when this has occurred. Assume the event can fail.
     */
    private void cycleBluetooth() {

        // Only the turn-on wait below has a limit; the turn-off wait ends only when a STATE_OFF
        // broadcast clears turningOffBluetooth.
        StopBluetooth();

        turningOffBluetooth = true;
        while (turningOffBluetooth) {
            try {

                mWaitLatch = new CountDownLatch(1);
                mWaitLatch.await(1, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        StartBluetooth();

        // should not wait longer than ten seconds
        long startTime = System.currentTimeMillis();
        // If STATE_ON never arrives, the loop gives up once 10000 ms have passed and returns with
        // Bluetooth possibly still off.
        while (!bluetoothOn) {

            // this operation may fail
            if (System.currentTimeMillis() - startTime >= 10000) {
                break;
            }

            try {
                mWaitLatch = new CountDownLatch(1);
                mWaitLatch.await(1, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Send a command to change the baudrate of the device:

    public void configBaudrate(final String baudrate) {

        // The work runs on a new thread, but join below blocks the caller until it finishes, so
        // the call is synchronous.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] responseBytes = new byte[1024];
                    mOutStream.flush();

                    // Enter command mode
                    byte[] commandBytes = "$$$".getBytes();
                    Write_Normal(commandBytes);
                    // Waits up to READ_TIMEOUT_DELAY (150 ms) for "CMD" to appear in the reply.
                    int readResult = readWaitingFor(responseBytes, "CMD", READ_TIMEOUT_DELAY);

                    // If command mode is entered
                    if (readResult > 0) {
                        // For example, baudrate "19.2" gives the command "U,19.2,N\r".
                        StringBuilder command = Tools.Concatenate("U," , baudrate , ",N\r");

                        // Send change baudrate command
                        byte[] changeBaudRate = command.toString().getBytes();
                        Write_Normal(changeBaudRate);

                        // Await an "AOK" response
                        responseBytes = new byte[1024];
                        readResult = readWaitingFor(responseBytes, "AOK", READ_TIMEOUT_DELAY);

                        // If the device has configured the baudrate
                        if (readResult > 0) {
                            // The only success path; it returns before the socket reset below.
                            CommunicationsManager.setConnectionStatus(true);
                            return;
                        }
                    }

                    // Reset connection:
                    mBluetoothSocket.close();
                    // Reached when either reply is missing, so the socket is closed and cleared
                    // for both failures.
                    mBluetoothSocket = null;
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        // An earlier failed attempt may have dropped the socket already.
                        if (mBluetoothSocket != null)
                            mBluetoothSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // Cleared even if close failed, so later calls see no socket.
                    mBluetoothSocket = null;
                }
            }
        }
        );
        t.start();

        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous function to read until message is found, a timeout occurs, or
     * there is an error. A non-zero value represents a successful read.
     */
    private int readWaitingFor(byte[] data_in, String message, long timeout) throws Exception {
        // Keeps every byte read so far, so a reply split across several reads still matches.
        LinkedList<Byte> inputBytes = new LinkedList<Byte>();
        long startTime = System.currentTimeMillis();

        try {
            do {
                // Goes through mInstance, not this instance.
                int numBytes = mInstance.getAvailableBytes();

                if (numBytes > 0) {
                    byte[] temp = new byte[numBytes];

                    int numRead = mInstance.read(temp);
                    for (int i = 0; i < numRead; i++) {
                        inputBytes.add(temp[i]);
                    }

                    // Check current input for target phrase
                    String currentInput = Tools.getStringFromBytes(Bytes.toArray(inputBytes));
                    // Returns the total number of bytes gathered, which is always above zero here,
                    // as the success value.
                    if (currentInput.contains(message))
                        return inputBytes.size();
                }

                // If the phrase isn't found and the timeout hasn't occurred, then sleep
                mWaitLatch = new CountDownLatch(1);
                // Sleeps about 1 ms before polling again.
                mWaitLatch.await(1, TimeUnit.MILLISECONDS);
            } while ((System.currentTimeMillis() - startTime) <= timeout);
            // Zero means the message did not appear within timeout milliseconds.
            return 0;
        } catch (Exception e) {
            Log.d("ERROR readWaitingFor", e.getMessage());
            // Any failure, including a failed poll or read, is rethrown with a localized message
            // in place of the cause.
            throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_READING_PROCESS));
        }

    }

    /**
     * Write and flush exceptions reach the caller.
     */
    public void Write_Normal(byte[] data) throws Exception {
        // Logs the outgoing bytes decoded with the platform default charset.
        Log.d("TX", new String(data));

        mOutStream.write(data, 0, data.length);
        mOutStream.flush();
    }

    // /////////////////////////////////////////////////////////////////////
    // REGION NORMAL MODE
    // ////////////////////////////////////////////////////////////////////

    public boolean isBluetoothDeviceAvailable() {
        return mBluetoothDevice != null;
    }

    /**
     * deviceView must be non-null. After the third failed connect the adapter is stopped, paused 1 s,
     * restarted and the count reset, once: a second round of three failures gives up.
     */
    public boolean openConnection(BluetoothDeviceView deviceView) {
        // Requires deviceView non-null; a null device skips the connect and returns false.
        mBluetoothDevice = deviceView.device;
        mBluetoothSocket = null;
        int attemptCount = 3;
        boolean adapterCycled = false;
        boolean result = false;

        if (mBluetoothDevice != null) {
            try {

                // Each failed attempt pauses 1 s. For example, failures at i=0, 1 and 2 cycle the
                // adapter and set i to -1, so the loop increment gives three more attempts from
                // i=0; a failure at i=2 in that second round breaks out.
                for (int i = 0; i < attemptCount; i++) {
                    try {
                        // Discovery is cancelled before every attempt because connect() on an
                        // RFCOMM socket is slowed by ongoing discovery.
                        if (mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(ParcelUuid.fromString(
                                UUID_STRING_SERIAL_DEVICE).getUuid());
                        mBluetoothSocket.connect();
                        // Stops retrying on the first successful connect.
                        break;
                    } catch (IOException e) {
                        Log.e("BLUETOOTH SERIAL", "Socket connection failed: " + e.getMessage());
                        // The failed socket is closed before the next attempt makes another.
                        try {
                            if (mBluetoothSocket != null)
                                mBluetoothSocket.close();
                        } catch (IOException IOE) {
                            Log.e("BLUETOOTH SERIAL", "Failed to close socket: " + e.getMessage());
                        }

                        if (i == attemptCount - 1) {
                            // Marks total failure; if the loop ends here, the stream lookup below
                            // fails and the method returns false.
                            mBluetoothSocket = null;
                            // A second failed round gives up.
                            if (adapterCycled)
                                break;
                            // Restart a full round of attempts once the adapter has been cycled
                            adapterCycled = true;
                            i = -1;

                            StopBluetooth();

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException IE) {
                                Thread.currentThread().interrupt();
                            }
                            StartBluetooth();
                        }
                        // This 1 s pause also follows the adapter cycle, before the next round
                        // starts.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException IE) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                // Waits about 200 ms after the retries before taking the streams.
                mWaitLatch = new CountDownLatch(1);
                mWaitLatch.await(200, TimeUnit.MILLISECONDS);

                InputStream tmpIn = null;
                OutputStream tmpOut = null;

                try {
                    // With no socket after all failures this throws, the catch below logs it, and
                    // both streams stay null.
                    tmpIn = mBluetoothSocket.getInputStream();
                    tmpOut = mBluetoothSocket.getOutputStream();

                } catch (Exception e) {
                    Log.d("BLUETOOTH SERIAL", "Failed to get inputStreams" + e.getMessage());
                }

                mInStream = tmpIn;
                mOutStream = tmpOut;

                // Success requires both streams; otherwise result stays false.
                if (mInStream != null && mOutStream != null) {

                    try {

                        mWaitLatch = new CountDownLatch(1);
                        mWaitLatch.await(100, TimeUnit.MILLISECONDS);

                        Log.d("BLUETOOTH SERIAL", "CONNECTED !");

                        result = true;

                        // Closes the device list only after a connection succeeds.
                        Tools.dismissBluetoothList();

                    } catch (Exception e) {
                        Log.d("BLUETOOTH SERIAL", "Error connecting");
                    }

                }

            } catch (Exception e) {
                // Any other failure during the attempt is logged and yields false.
                Log.d("BLUETOOTH SERIAL", "Error connecting ignored" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Closes the socket but keeps the socket and stream references, and forgets the device, so
     * isBluetoothDeviceAvailable then returns false.
     */
    public void dispose() {
        // Close the socket
        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set to Null
        if (mBluetoothDevice != null) {
            try {
                mBluetoothDevice = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bytes read, or 0 if byteCount bytes were not available before timeoutMS ran out.
     */
    private int read_Normal(byte[] buffer, int byteCount, long timeoutMS) {
        // queue x number of bytes of until timeout, then read and return
        boolean streamReady = false;
        long startTime = System.currentTimeMillis();
        int bytesCount = 0;
        // Polls until byteCount bytes are available or timeoutMS passes, but streamReady forces at
        // least one successful poll even when the timeout is zero.
        while (((System.currentTimeMillis() - startTime) < timeoutMS && bytesCount < byteCount) || !streamReady) {
            try {
                bytesCount = getAvailableBytes();

                streamReady = true;
                mWaitLatch = new CountDownLatch(1);
                mWaitLatch.await(1, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For example, with byteCount 4 and only 3 bytes available at timeout, nothing is read, 0
        // is returned, and the 3 bytes stay in the stream.
        if (bytesCount >= byteCount) {
            try {
                // May still return fewer than byteCount if the stream delivers less.
                int read = mInStream.read(buffer, 0, byteCount);
                return read;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public int writeBootloader(byte[] data) {
        // Returned when the write throws; 0x00 marks success.
        int result = 0x2000;

        try {
            Write_Normal(data);

            mWaitLatch = new CountDownLatch(1);
            mWaitLatch.await(1, TimeUnit.MILLISECONDS);

            result = 0x00;
        } catch (Exception e) {
        }

        return result;

    }

    /**
     * Reads mInStream.available() on a separate thread, waiting at most 100 ms for it.
     *
     * @return The number of bytes that are available to read.
     */
    public int getAvailableBytes() throws Exception {
        // A one-element array lets the worker thread hand its count back to this method.
        final int[] bytesRead = {0};
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bytesRead[0] = mInStream.available();
                } catch (IOException ex) {}
            }
        });
        t.start();

        long startTime = System.currentTimeMillis();
        // Busy-waits on the worker, calling Tools.getUpdatingLink on each pass, for at most 100
        // ms.
        while (t.isAlive()) {
            long elapsed = System.currentTimeMillis() - startTime;
            Tools.getUpdatingLink();
            if (elapsed >= 100) break;
        }

        // Returns 0 if the worker has not stored a count yet or if available() threw.
        return bytesRead[0];
    }

    /**
     * Blocks until at least one byte arrives and returns -1 at end of stream, per the InputStream
     * contract.
     */
    public int read(byte[] buffer) throws IOException {
        return mInStream.read(buffer);
    }

    /**
     * Closes both streams, then the socket, ignoring errors and clearing each reference; unlike
     * dispose, it keeps the device.
     */
    public void closeConnection() {
        if (this.mInStream != null) {
            try {
                this.mInStream.close();
            } catch (Exception e) {
            }
            this.mInStream = null;
        }
        if (this.mOutStream != null) {
            try {
                this.mOutStream.close();
            } catch (Exception e) {
            }
            this.mOutStream = null;
        }
        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
            } catch (Exception e) {
            }
            mBluetoothSocket = null;
        }
    }

    /**
     * Only the first advertised UUID is compared, and a null or empty UUID list or any exception
     * gives false.
     */
    public static boolean isValidBluetoothDevice(BluetoothDevice device) {
        boolean valid = false;
        ParcelUuid uuid = null;

        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null && uuids.length > 0) {
                uuid = uuids[0];
                // String.valueOf logs "null" when the device reports no name.
                Log.d("isValidBluetoothDevice", String.valueOf(device.getName()));
                Log.d("isValidBluetoothDevice", uuid.getUuid().toString());
                if (uuid.getUuid().equals(BluetoothManager.UUID_SERIAL_DEVICE) || uuid.getUuid().equals(BluetoothManager.UUID_SERIAL_DEVICE2)) {
                    valid = true;
                }
            }
        } catch (Exception e) {
        }

        return valid;
    }

    // /////////////////////////////////////////////////////////////////////
    // END REGION NORMAL MODE
    // ////////////////////////////////////////////////////////////////////

    public void disconnect() {
        // Close the socket
        if (mBluetoothSocket != null) {
            // Same steps as dispose: the socket is closed but its reference kept, and only the
            // device is cleared.
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set to Null
        if (mBluetoothDevice != null) {
            try {
                mBluetoothDevice = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
