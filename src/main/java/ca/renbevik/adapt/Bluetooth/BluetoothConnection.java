package ca.renbevik.adapt.Bluetooth;

/**
 * Holds the state of the Bluetooth connection
 */
public class BluetoothConnection {

    public boolean isConnected;
    public boolean isBLE;
    public boolean isLinkDFU;

    /**
     * Starts disconnected and assumes BLE until a serial open clears isBLE.
     */
    public BluetoothConnection() {
        isConnected = false;
        isBLE = true;
        isLinkDFU = false;
    }
}
