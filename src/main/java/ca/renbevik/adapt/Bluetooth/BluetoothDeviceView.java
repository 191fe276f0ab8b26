/*
 * Wraps a discovered Bluetooth device for the device list. It copies the address and name when
 * built and keeps them with a signal strength and a BLE flag. The connect state starts as
 * DISCONNECTED.
 */
package ca.renbevik.adapt.Bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Object for displaying bluetooth devices in list
 */

public class BluetoothDeviceView {
    public long id;
    public BluetoothDevice device;
    public String deviceName;
    public String deviceId;
    public int rssi;
    public boolean isBLE;
    public boolean Connected;
    public boolean isPairing;
    public ConnectState connectState;

    enum ConnectState {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    public BluetoothDeviceView(BluetoothDevice device, boolean isBLE, int rssi) {
        this.device = device;
        deviceId = device.getAddress();
        deviceName = device.getName();
        this.isBLE = isBLE;
        this.rssi = rssi;
        connectState = ConnectState.DISCONNECTED;
    }


    /**
     * Any negative RSSI counts as in range; an RSSI of zero or above does not.
     */
    public boolean isInProximity() {
        return rssi < 0;
    }

    @Override
    public String toString() {
        return deviceName + " " + deviceId + " " + rssi;
    }
}
