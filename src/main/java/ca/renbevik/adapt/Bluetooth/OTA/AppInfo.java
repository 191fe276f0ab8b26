package ca.renbevik.adapt.Bluetooth.OTA;

/**
 * An @APPINFO line: where the application starts and how long it is, each as 4 bytes least
 * significant first.
 */
public class AppInfo extends OTAFlashRowModel_v1 {
    public byte[] mAppStart;
    public byte[] mAppSize;
}
