package ca.renbevik.adapt.Bluetooth.OTA;

/**
 * A data row: its flash address (4 bytes, least significant first) and the bytes to program.
 */
public class Data extends OTAFlashRowModel_v1 {
    public byte[] mAddress;
    public byte[] mData;
}
