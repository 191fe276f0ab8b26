package ca.renbevik.adapt.Bluetooth.OTA;

public class ConvertUtils {

    public static int byteToIntUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Four bytes, least significant first, as the bootloader reads every 32-bit value.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
