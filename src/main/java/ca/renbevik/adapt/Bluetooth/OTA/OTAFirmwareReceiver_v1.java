/*
 * Validates a bootloader response's framing, status and length, then pulls out the fields one
 * state needs, into a Bundle of named extras. Each failure puts an error name under
 * EXTRA_ERROR_OTA and returns at once.
 */
package ca.renbevik.adapt.Bluetooth.OTA;

import android.os.Bundle;

/**
 * Reads a bootloader response (start 0x01, status, 16-bit length, data, 16-bit checksum, end
 * 0x17) into the Bundle that BluetoothLeUart.processOTAStatus expects. A failed or malformed
 * response gives EXTRA_ERROR_OTA; it never throws.
 */
public class OTAFirmwareReceiver_v1 {

    private static final int STATE_ENTER_BOOTLOADER = 56;
    private static final int STATE_VERIFY_APP = 49;
    private static final int RESPONSE_OVERHEAD = 7;

    public static Bundle processOTAResponse(int state, byte[] response) {
        Bundle bundle = new Bundle();

        // Seven bytes is the frame with no data: start, status, two length bytes, two checksum
        // bytes, end. The checksum bytes are not checked here.
        if (response == null || response.length < RESPONSE_OVERHEAD || response[0] != 1 || response[response.length - 1] != 23) {
            bundle.putString("EXTRA_ERROR_OTA", "CYRET_ERR_FILE");
            return bundle;
        }

        int status = ConvertUtils.byteToIntUnsigned(response[1]);
        int dataLength = ConvertUtils.byteToIntUnsigned(response[2]) | (ConvertUtils.byteToIntUnsigned(response[3]) << 8);
        // A non-zero status is reported before the length is checked, so an error reply is named
        // by its status even when its length field disagrees with the frame.
        if (status != 0) {
            bundle.putString("EXTRA_ERROR_OTA", errorName(status));
            return bundle;
        }
        // For example a 5-byte payload must arrive in exactly 12 bytes.
        if (dataLength + RESPONSE_OVERHEAD != response.length) {
            bundle.putString("EXTRA_ERROR_OTA", "CYRET_ERR_LENGTH");
            return bundle;
        }

        // With the length already matched, dataLength of at least 5 means the frame has at least
        // 12 bytes, so index 8 is in range; silicon id is bytes 4 to 7, kept in received order.
        if (state == STATE_ENTER_BOOTLOADER && dataLength >= 5) {
            byte[] siliconId = new byte[4];
            System.arraycopy(response, 4, siliconId, 0, 4);
            bundle.putByteArray("EXTRA_SILICON_ID", siliconId);
            bundle.putByte("EXTRA_SILICON_REV", response[8]);
        } else if (state == STATE_VERIFY_APP && dataLength >= 1) {
            bundle.putByte("EXTRA_VERIFY_APP_STATUS", response[4]);
        }
        return bundle;
    }

    /**
     * Status codes not listed fall to the unknown name.
     */
    private static String errorName(int status) {
        switch (status) {
            case 0x02: return "CYRET_ERR_VERIFY";
            case 0x03: return "CYRET_ERR_LENGTH";
            case 0x04: return "CYRET_ERR_DATA";
            case 0x05: return "CYRET_ERR_CMD";
            case 0x08: return "CYRET_ERR_CHECKSUM";
            case 0x0A: return "CYRET_ERR_ROW";
            case 0x0B: return "CYRET_ERR_ROW_ACCESS";
            default: return "CYRET_ERR_UNK";
        }
    }
}
