package ca.renbevik.adapt.Bluetooth.OTA;

/**
 * Checksums of the bootloader packets (a 16-bit sum or CRC-16, by the file's checksum type) and
 * the CRC-32C that program-data carries for a whole row.
 */
public class CheckSumUtils {

    public static final int CHECKSUM_TYPE_SUM = 0;
    public static final int CHECKSUM_TYPE_CRC = 1;

    /**
     * Checksum of the first length bytes of buf. Type 0: two's complement of the byte sum. Type
     * 1: CRC-16-CCITT (reflected poly 0x8408, init 0xFFFF, inverted, bytes swapped). Only the low
     * 16 bits matter.
     */
    public static int calculateCheckSum2(int checksumType, byte[] buf, int length) {
        if (checksumType == CHECKSUM_TYPE_CRC) {
            int crc = 0xFFFF;
            for (int i = 0; i < length; i++) {
                int b = buf[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++, b >>= 1) {
                    if (((crc & 0x0001) ^ (b & 0x0001)) != 0)
                        crc = (crc >> 1) ^ 0x8408;
                    else
                        crc >>= 1;
                }
            }
            crc = ~crc & 0xFFFF;
            return ((crc << 8) | (crc >> 8)) & 0xFFFF;
        }

        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += buf[i] & 0xFF;
        return (~sum + 1) & 0xFFFF;
    }

    /**
     * CRC-32C (Castagnoli: reflected poly 0x82F63B78, init and final xor 0xFFFFFFFF) of the first
     * length bytes of data.
     */
    public static long crc32(byte[] data, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x82F63B78 : crc >>> 1;
        }
        return ~crc & 0xFFFFFFFFL;
    }
}
