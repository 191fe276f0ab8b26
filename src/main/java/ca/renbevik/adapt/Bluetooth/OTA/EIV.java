package ca.renbevik.adapt.Bluetooth.OTA;

/**
 * An @EIV line: the encryption initial vector that the rows after it use.
 */
public class EIV extends OTAFlashRowModel_v1 {
    public byte[] mEiv;
}
