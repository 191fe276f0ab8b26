/*
 * An empty final class that declares no fields or methods.
 */
package ca.renbevik.adapt.Bluetooth;

public final class BluetoothLeUartApiHelper {

}
