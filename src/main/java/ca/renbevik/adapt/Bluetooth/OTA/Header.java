package ca.renbevik.adapt.Bluetooth.OTA;

/**
 * The first line of a .cyacd2 file: file version, silicon id (4), silicon revision, checksum
 * type, application id and product id (4). Multi-byte fields keep the file's byte order, which
 * is the order the bootloader sends and reads them in.
 */
public class Header extends OTAFlashRowModel_v1 {
    public byte mFileVersion;
    public byte[] mSiliconId;
    public byte mSiliconRev;
    public byte mCheckSumType;
    public byte mAppId;
    public byte[] mProductId;
}
