/*
 * Covers the firmware-update code in four tests. They check how CustomFileReader_v1 sorts a text
 * file's lines into HEADER, APPINFO and DATA lists, and that it refuses bad or missing files. They
 * also check the CheckSumUtils and ConvertUtils helpers, and how
 * OTAFirmwareReceiver_v1.processOTAResponse turns a response packet into a Bundle. Files go into a
 * TemporaryFolder that JUnit creates before each test and removes after it.
 */
package ca.renbevik.adapt.Bluetooth.OTA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OtaFileAndChecksumTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }

    @Test
    public void readsHeaderAppInfoAndRowsInOrder() throws Exception {
        // The header line holds 12 bytes in hex. The assertions show the silicon ID taken from
        // bytes 1 to 4 in file order, the revision from byte 5, the checksum type from byte 6 and
        // the product ID from bytes 8 to 11.
        String path = write("017856341211010004030201\n"
                + "@APPINFO:0x10000000,0x200\n"
                + "@EIV:00112233\n"
                + ":0000001000AABBCC\n");

        Map<String, List<OTAFlashRowModel_v1>> contents = new CustomFileReader_v1(path).readLines();

        Header header = (Header) contents.get("HEADER").get(0);
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, header.mSiliconId);
        assertEquals(0x11, header.mSiliconRev);
        assertEquals(1, header.mCheckSumType);
        assertArrayEquals(new byte[]{4, 3, 2, 1}, header.mProductId);

        AppInfo appInfo = (AppInfo) contents.get("APPINFO").get(0);
        // APPINFO values are stored lowest byte first: 0x10000000 becomes 00 00 00 10 and 0x200
        // becomes 00 02 00 00.
        assertArrayEquals(new byte[]{0, 0, 0, 0x10}, appInfo.mAppStart);
        assertArrayEquals(new byte[]{0, 2, 0, 0}, appInfo.mAppSize);

        List<OTAFlashRowModel_v1> rows = contents.get("DATA");
        assertEquals(2, rows.size());
        assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33}, ((EIV) rows.get(0)).mEiv);
        Data data = (Data) rows.get(1);
        // After the colon, the first eight hex digits give the address and the rest give the data
        // bytes, both kept in the order written.
        assertArrayEquals(new byte[]{0, 0, 0, 0x10}, data.mAddress);
        assertArrayEquals(new byte[]{0, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, data.mData);
    }

    @Test
    public void badFilesRefused() throws Exception {
        // Each text breaks one rule: a header two hex digits short, no APPINFO line before a row,
        // non-hex digits in a row, and a line that starts with neither '@' nor ':'.
        String[] bad = {
                "0178563412110100040302\n@APPINFO:0x0,0x10\n",            // short header
                "017856341211010004030201\n:00000010AA\n",                 // no APPINFO
                "017856341211010004030201\n@APPINFO:0x0,0x10\n:0000ZZ10AA\n", // not hex
                "017856341211010004030201\n@APPINFO:0x0,0x10\nrow\n",       // unknown line
        };
        for (String text : bad) {
            try {
                new CustomFileReader_v1(write(text)).readLines();
                fail("accepted: " + text);
            } catch (CustomFileReader_v1.InvalidFileFormatException expected) {
            }
        }
        try {
            new CustomFileReader_v1(new File(folder.getRoot(), "missing.cyacd2").getPath()).readLines();
            fail("accepted a missing file");
        } catch (CustomFileReader_v1.InvalidFileFormatException expected) {
        }
    }

    @Test
    public void packetChecksumsAndRowCrc() {
        // Checksum type 0 over the first three bytes: 1 + 2 + 3 = 6 and 0x10000 − 6 = 0xFFFA, the
        // 16-bit two's complement of the sum. The 99 lies past the given length and is left out.
        assertEquals(0xFFFA, CheckSumUtils.calculateCheckSum2(0, new byte[]{1, 2, 3, 99}, 3));
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // CRC-16 (X.25) of "123456789" is 0x906E, sent byte-swapped.
        assertEquals(0x6E90, CheckSumUtils.calculateCheckSum2(1, check, check.length));
        assertEquals(0xE3069283L, CheckSumUtils.crc32(check, check.length));
        // intToByteArray writes the int lowest byte first, so 0xE3069283 becomes 83 92 06 E3.
        assertArrayEquals(new byte[]{(byte) 0x83, (byte) 0x92, 0x06, (byte) 0xE3}, ConvertUtils.intToByteArray(0xE3069283));
    }

    @Test
    public void responsesReadIntoBundle() {
        // In this response, byte 1 is the status and bytes 2 and 3 give 8, the count of payload
        // bytes that follow. The first four of those bytes form the silicon ID and the fifth is
        // the revision.
        Bundle enter = OTAFirmwareReceiver_v1.processOTAResponse(56,
                new byte[]{1, 0, 8, 0, 0x78, 0x56, 0x34, 0x12, 0x11, 1, 2, 3, 0, 0, 23});
        assertFalse(enter.containsKey("EXTRA_ERROR_OTA"));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, enter.getByteArray("EXTRA_SILICON_ID"));
        assertEquals(0x11, enter.getByte("EXTRA_SILICON_REV"));

        assertEquals(1, OTAFirmwareReceiver_v1.processOTAResponse(49, new byte[]{1, 0, 1, 0, 1, 0, 0, 23})
                .getByte("EXTRA_VERIFY_APP_STATUS"));

        assertEquals("CYRET_ERR_CHECKSUM", OTAFirmwareReceiver_v1.processOTAResponse(73,
                new byte[]{1, 8, 0, 0, 0, 0, 23}).getString("EXTRA_ERROR_OTA"));
        // A length of 5 with no payload bytes behind it is an error.
        assertTrue(OTAFirmwareReceiver_v1.processOTAResponse(73, new byte[]{1, 0, 5, 0, 0, 0, 23})
                .containsKey("EXTRA_ERROR_OTA"));
        assertTrue(OTAFirmwareReceiver_v1.processOTAResponse(73, new byte[]{1, 0}).containsKey("EXTRA_ERROR_OTA"));
        assertTrue(OTAFirmwareReceiver_v1.processOTAResponse(73, new byte[]{1, 0, 0, 0, 0, 0, 23}).isEmpty());
    }
}
