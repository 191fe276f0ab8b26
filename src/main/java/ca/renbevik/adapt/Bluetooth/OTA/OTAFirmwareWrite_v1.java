package ca.renbevik.adapt.Bluetooth.OTA;

public class OTAFirmwareWrite_v1 {
    /**
     * These are the trailing bytes the checksum never covers: two checksum bytes plus the end
     * byte. OTAProgramDataCmd also adds this constant into its checksumLimit, so changing it
     * shifts that limit too.
     */
    private final static int NON_CHECKSUMMABLE_SIZE = 3;

    // MARK - OTA Firmware Upgrade Commands
    public static byte[] OTAEnterBootLoaderCmd(byte checkSumType, byte[] siliconID) {
        // Every packet here is start byte 1, command, 16-bit little-endian payload length,
        // payload, 16-bit little-endian checksum, end byte 23. Here 13 = 4 header + 6 payload + 3
        // trailer.
        byte[] temp = new byte[13];

        // Start of Packet
        temp[0] = 1;

        // Command
        temp[1] = 56;

        // Payload 6 bytes
        temp[2] = 6;
        temp[3] = 0;

        // siliconID
        int index = 4;
        // siliconID must hold at least 4 bytes or this throws ArrayIndexOutOfBoundsException; any
        // extra bytes are ignored.
        for (int i = 0; i < 4; i++) {
            temp[index++] = siliconID[i];
        }

        // Silicon Revision
        temp[index++] = 0; // SiliconRev
        temp[index++] = 0; // Reserved

        // Checksum
        int checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(checkSumType), temp, 10);
        // The limit 10 is the count of bytes written before the checksum: 4 header, 4 ID and 2
        // revision. The checksum goes out low byte first, and bits above 16 are dropped.
        temp[index++] = (byte) checkSum; // Checksum Low
        temp[index++] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[index++] = 23;

        Logger.e("OTAEnterBootLoaderCmd");

        return temp;
    }

    public static byte[] OTASetAppMetadataCmd(byte offset, byte appID, byte[] appStart, byte[] appLen) {
        // 16 = 4 header + 9 payload (1 ID, 4 start, 4 length) + 3 trailer. The checksum limit 13
        // is every byte before the checksum.
        byte[] temp = new byte[16];
        int index = 0;

        // Start of Packet
        temp[index++] = 1;

        // Command
        temp[index++] = 76;

        // Payload 9 bytes
        temp[index++] = 9;
        temp[index++] = 0;

        // App ID
        temp[index++] = appID;

        // App Start
        for (int i = 0; i < 4; i++) {
            // appStart and appLen must each hold at least 4 bytes, and only the first 4 are sent.
            temp[index++] = appStart[i];
        }

        // App Length
        for (int i = 0; i < 4; i++) {
            temp[index++] = appLen[i];
        }

        // Checksum
        int checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, 13);
        temp[index++] = (byte) checkSum; // Checksum Low
        temp[index++] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[index++] = 23;

        Logger.e("OTASetApplicationMetadataCmd");

        return temp;
    }

    public static byte[] OTASetEivCmd(byte offset, byte [] eiv) {
        int index = 0;
        // Example: a 16-byte eiv gives packetSize 3 + 16 + 2 + 2 = 23 and checksumLimit 20, which
        // is the 4 header bytes plus the payload.
        int packetSize = NON_CHECKSUMMABLE_SIZE + eiv.length + 2 + 2; // + checksum
        int checksumLimit = eiv.length + 4;
        byte[] temp = new byte[packetSize];

        // Start of Packet
        temp[index++] = 1;

        // Command
        temp[index++] = 77;

        // Payload length
        temp[index++] = (byte) eiv.length;
        // The length field is only 16 bits, so an array over 65535 bytes has its length truncated
        // here while the whole array is still copied.
        temp[index++] = (byte) (eiv.length >> 8);

        // EIV
        for (int i = 0; i < eiv.length; i++) {
            temp[index++] = eiv[i];
        }

        // Checksum
        int checkSum = 0;
        checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, checksumLimit);
        temp[index++] = (byte) checkSum; // Checksum Low
        temp[index++] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[index++] = 23;

        Logger.e("OTASetEivCmd send size--->" + packetSize);

        return temp;
    }


    public static byte[] OTASendDataCmd(byte offset, byte [] firmwareData) {
        int index = 0;
        // This uses the same layout as OTASetEivCmd and only the command byte differs. A null
        // firmwareData throws NullPointerException.
        int packetSize = NON_CHECKSUMMABLE_SIZE + firmwareData.length + 2 + 2; // + checksum
        int checksumLimit = firmwareData.length + 4;
        byte[] temp = new byte[packetSize];

        // Start of Packet
        temp[index++] = 1;

        // Command
        temp[index++] = 55;

        // Payload length
        temp[index++] = (byte) firmwareData.length;
        temp[index++] = (byte) (firmwareData.length >> 8);

        // Firmware Data
        for (int i = 0; i < firmwareData.length; i++) {
            temp[index++] = firmwareData[i];
        }

        // Checksum
        int checkSum = 0;
        checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, checksumLimit);
        temp[index++] = (byte) checkSum; // Checksum Low
        temp[index++] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[index++] = 23;

        Logger.e("OTASendDataCmd send size--->" + packetSize);

        return temp;
    }

    public static byte[] OTASendDataWithoutResponseCmd(byte offset, byte [] firmwareData) {
        int index = 0;
        // This is identical to OTASendDataCmd except for command 71, so keep the two in step when
        // changing the layout.
        int packetSize = NON_CHECKSUMMABLE_SIZE + firmwareData.length + 2 + 2; // + checksum
        int checksumLimit = firmwareData.length + 4;
        byte[] temp = new byte[packetSize];

        // Start of Packet
        temp[index++] = 1;

        // Command
        temp[index++] = 71;

        // Payload length
        temp[index++] = (byte) firmwareData.length;
        temp[index++] = (byte) (firmwareData.length >> 8);

        // Firmware Data
        for (int i = 0; i < firmwareData.length; i++) {
            temp[index++] = firmwareData[i];
        }

        // Checksum
        int checkSum = 0;
        checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, checksumLimit);
        temp[index++] = (byte) checkSum; // Checksum Low
        temp[index++] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[index++] = 23;

        Logger.e("OTASendDataWithoutResponseCmd send size--->" + packetSize);

        return temp;
    }

    public static byte[] OTAProgramDataCmd(byte offset, byte[] flashAddress, byte[]bytesChecksum, byte[] data) {
        int index = 0;
        // 15 = 4 header + 4 address + 4 metadata + 3 trailer. Example: 128 data bytes give a
        // 143-byte packet.
        int packetSize = data.length + 15; // header, address, metadata, checksum and end of packet
        // NON_CHECKSUMMABLE_SIZE + 9 equals 12, the header plus the 8 address and metadata bytes.
        // For 128 data bytes the limit is 140.
        int checksumLimit = data.length + NON_CHECKSUMMABLE_SIZE + 9;
        byte[] temp = new byte[packetSize];

        // Start of Packet
        temp[index++] = 1;

        // command
        temp[index++] = 73;

        // data size
        temp[index++] = (byte) (data.length + 8);
        // The length field also counts the 8 address and metadata bytes, so 128 data bytes are
        // announced as 136.
        temp[index++] = (byte) ((data.length + 8) >> 8);

        // flash address
        for (int i = 0; i < 4; i++) {
            temp[index++] = flashAddress[i];
        }

        // metadata (checksum)
        for (int i = 0; i < 4; i++) {
            temp[index++] = bytesChecksum[i];
        }

        // data
        for (int i = 0; i < data.length; i++) {
            temp[index++] = data[i];
        }

        // checksum
        int checkSum = 0;
        checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, checksumLimit);
        temp[index++] = (byte) checkSum; // Checksum Low
        temp[index++] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[index++] = 23;

        Logger.e("OTAProgramRowCmd send size--->" + packetSize);

        return temp;
    }

    public static byte[] OTASyncCmd(byte offset) {
        // 7 = 4 header + no payload + 3 trailer, and the checksum limit 4 covers only the header.
        byte[] temp = new byte[7];

        // Start of Packet
        temp[0] = 1;

        // Command
        temp[1] = 53;

        // Payload: 0 Bytes
        temp[2] = 0;
        temp[3] = 0;

        // Checksum
        int checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, 4);
        temp[4] = (byte) checkSum; // Checksum Low
        temp[5] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[6] = 23;

        Logger.e("OTASyncCmd");

        return temp;
    }

    public static byte[] OTAVerifyAppCmd(byte offset, byte appID) {
        // The 8 bytes are 4 header, the app ID, 2 checksum and the end byte; the checksum limit 5
        // covers the header and ID.
        byte[] temp = new byte[8];

        // Start of Packet
        temp[0] = 1;

        // Command
        temp[1] = 49;

        // Payload 1 bytes
        temp[2] = 1;
        temp[3] = 0;

        // App ID
        temp[4] = appID;

        // Checksum
        int checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, 5);
        temp[5] = (byte) checkSum; // Checksum Low
        temp[6] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[7] = 23;

        Logger.e("OTAVerifyApplication");

        return temp;
    }

    public static byte[] OTAExitBootloaderCmd(byte offset) {
        // This has the same 7-byte, zero-payload layout as OTASyncCmd with command 59.
        byte[] temp = new byte[7];

        // Start of Packet
        temp[0] = 1;

        // Command
        temp[1] = 59;

        // Payload (0 Bytes)
        temp[2] = 0;
        temp[3] = 0;

        // Checksum
        int checkSum = CheckSumUtils.calculateCheckSum2(ConvertUtils.byteToIntUnsigned(offset), temp, 4);
        temp[4] = (byte) checkSum; // Checksum Low
        temp[5] = (byte) (checkSum >> 8); // Checksum High

        // End of Packet
        temp[6] = 23;

        Logger.e("OTAExitBootloaderCmd");

        return temp;
    }
}
