/*
 * Parses a .cyacd2 firmware file, read line by line, into three lists keyed HEADER, APPINFO and
 * DATA. The first non-blank line is always taken as the header, whatever it starts with. Each
 * later line is routed by its prefix to the app-info, EIV or data parser. EIV and data rows share
 * the DATA list, so file order is kept and an EIV stays ahead of the rows it precedes. Every read
 * or parse failure surfaces as InvalidFileFormatException, and a file without header or app info
 * is rejected after the whole file is read.
 */
package ca.renbevik.adapt.Bluetooth.OTA;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a .cyacd2 firmware file into its HEADER (one Header), APPINFO (AppInfo) and DATA (Data
 * and EIV rows in file order) sections.
 */
public class CustomFileReader_v1 {

    public static final String KEY_HEADER = "HEADER";
    public static final String KEY_APPINFO = "APPINFO";
    public static final String KEY_DATA = "DATA";

    private static final String APPINFO_PREFIX = "@APPINFO:";
    private static final String EIV_PREFIX = "@EIV:";
    private static final String DATA_PREFIX = ":";
    private static final int HEADER_SIZE = 12;
    private static final int ADDRESS_SIZE = 4;

    private final String mFilePath;

    public CustomFileReader_v1(String filePath) {
        mFilePath = filePath;
    }

    /**
     * All three keys are present even when a section is empty, so callers can get() without a null
     * check; only DATA may end up empty.
     */
    public Map<String, List<OTAFlashRowModel_v1>> readLines() throws InvalidFileFormatException {
        Map<String, List<OTAFlashRowModel_v1>> contents = new HashMap<>();
        contents.put(KEY_HEADER, new ArrayList<>());
        contents.put(KEY_APPINFO, new ArrayList<>());
        contents.put(KEY_DATA, new ArrayList<>());

        try (BufferedReader reader = new BufferedReader(new FileReader(mFilePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;

                // This header slot is filled on the first non-blank line, and every later line
                // falls to the prefix checks, so a second header-looking line throws as unknown.
                if (contents.get(KEY_HEADER).isEmpty())
                    contents.get(KEY_HEADER).add(parseHeader(line));
                else if (line.startsWith(APPINFO_PREFIX))
                    contents.get(KEY_APPINFO).add(parseAppInfo(line.substring(APPINFO_PREFIX.length())));
                else if (line.startsWith(EIV_PREFIX)) {
                    EIV eiv = new EIV();
                    eiv.mEiv = hexToBytes(line.substring(EIV_PREFIX.length()));
                    contents.get(KEY_DATA).add(eiv);
                }
                else if (line.startsWith(DATA_PREFIX))
                    contents.get(KEY_DATA).add(parseData(line.substring(DATA_PREFIX.length())));
                else
                    throw new InvalidFileFormatException("Unknown line: " + line);
            }
        } catch (IOException e) {
            // A missing or unreadable file is reported as a format error carrying the I/O message,
            // so callers handle one exception type.
            throw new InvalidFileFormatException(e.getMessage());
        }

        // Several @APPINFO lines are all kept; only their absence is an error.
        if (contents.get(KEY_HEADER).isEmpty() || contents.get(KEY_APPINFO).isEmpty())
            throw new InvalidFileFormatException("Header or application info missing");

        return contents;
    }

    private static Header parseHeader(String line) throws InvalidFileFormatException {
        byte[] bytes = hexToBytes(line);
        // The header must be exactly 12 bytes (24 hex digits): 1 + 4 + 1 + 1 + 1 + 4, matching the
        // offsets read below.
        if (bytes.length != HEADER_SIZE)
            throw new InvalidFileFormatException("Bad header: " + line);

        Header header = new Header();
        header.mFileVersion = bytes[0];
        header.mSiliconId = slice(bytes, 1, 4);
        header.mSiliconRev = bytes[5];
        header.mCheckSumType = bytes[6];
        header.mAppId = bytes[7];
        header.mProductId = slice(bytes, 8, 4);
        return header;
    }

    /**
     * "0x&lt;start&gt;,0x&lt;length&gt;", each written most significant digit first.
     */
    private static AppInfo parseAppInfo(String text) throws InvalidFileFormatException {
        // For example "0x10000000,0x8000" gives a start of {00,00,00,10} and a size of
        // {00,80,00,00} once intToByteArray reorders them least significant first.
        String[] parts = text.split(",");
        if (parts.length != 2)
            throw new InvalidFileFormatException("Bad application info: " + text);

        AppInfo appInfo = new AppInfo();
        appInfo.mAppStart = ConvertUtils.intToByteArray(parseHexNumber(parts[0]));
        appInfo.mAppSize = ConvertUtils.intToByteArray(parseHexNumber(parts[1]));
        return appInfo;
    }

    private static Data parseData(String hex) throws InvalidFileFormatException {
        byte[] bytes = hexToBytes(hex);
        // A row needs its 4 address bytes plus at least one data byte, so at least 10 hex digits.
        if (bytes.length <= ADDRESS_SIZE)
            throw new InvalidFileFormatException("Data row too short: " + hex);

        Data data = new Data();
        data.mAddress = slice(bytes, 0, ADDRESS_SIZE);
        // The address keeps the byte order written in the file; no reordering happens here.
        data.mData = slice(bytes, ADDRESS_SIZE, bytes.length - ADDRESS_SIZE);
        return data;
    }

    private static int parseHexNumber(String text) throws InvalidFileFormatException {
        String digits = text.trim();
        if (digits.startsWith("0x") || digits.startsWith("0X"))
            digits = digits.substring(2);
        try {
            // Parsing as long lets unsigned 32-bit values such as FFFFFFFF through, which
            // Integer.parseInt would reject; the cast keeps their bit pattern.
            return (int) Long.parseLong(digits, 16);
        } catch (NumberFormatException e) {
            throw new InvalidFileFormatException("Bad number: " + text);
        }
    }

    private static byte[] hexToBytes(String hex) throws InvalidFileFormatException {
        if (hex.length() % 2 != 0)
            throw new InvalidFileFormatException("Odd hex length: " + hex);

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts both cases and returns -1 for any non-hex character, which
            // the check below turns into an error; "1A" gives high 1, low 10, byte 0x1A.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new InvalidFileFormatException("Not hex: " + hex);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    private static byte[] slice(byte[] bytes, int from, int count) {
        byte[] part = new byte[count];
        // Callers check lengths first, so the copy stays inside the source array.
        System.arraycopy(bytes, from, part, 0, count);
        return part;
    }

    /**
     * Checked, so every caller of readLines must catch or declare it.
     */
    public static class InvalidFileFormatException extends Exception {
        public InvalidFileFormatException(String message) {
            super(message);
        }
    }
}
