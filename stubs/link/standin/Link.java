// Stand-in LINK: a plain replacement of the LINK control box, which these machines lack. It speaks
// the LINK's protocol (frames '&' cmd data '\r' CK, replies '%' data '\r' CK, '+'/'-') and answers
// from its own state: preset, stations, position, motors, versions, cycles, mode, logs. After a
// reset 'R' its bootloader takes packets 01 cmd lenLE data chkLE 17 (classic: enter, flash size,
// send data, program row, verify row, verify checksum, exit; BLE OTA: enter, app metadata, send
// data, program data, EIV, verify app, sync, exit), checks each packet's sum checksum and each row,
// and keeps the rows written as its application once they verify. Its radio is Robolectric's
// Bluetooth, through the shadows beside this file.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32C;

public class Link {

    /** Motor step of one jog command. */
    public static final int JOG_STEP = 0x10;

    private static final Map<String, Link> LINKS = Collections.synchronizedMap(new HashMap<>());

    public final String name;
    public final String address;
    public final boolean ble;

    // State the LINK answers from. Tests read and set it as a person would look at the box.
    public String presetName = "Standard";
    public String presetHeader = "A07000000";
    public final List<String> stations = new ArrayList<>();
    /** Current station, 1 = home; 0xFF when the LINK stands on none. */
    public int position = 1;
    public final int[] motors = new int[3];
    public String softwareVersion = "011400";
    public String hardwareVersion = "02";
    public int cycles = 1234;
    public char mode = 'A';
    public int presetLength = 7;
    public int day = 42;
    public int maintenanceCounter = 300;
    public int maintenanceResets = 1;
    public String clock;
    public boolean blankPointStarted;
    public boolean blankPointEnded;
    public boolean shippingReady;
    public boolean motorsSynced;
    /** Homing: how many status queries answer "in progress" before the result. */
    public int homingSteps = 2;
    /** Homing result letter over BLE: S done, F failed, N not at home. */
    public char homingResult = 'S';
    /** Log records: {code, data (15 chars), day}. */
    public final List<String[]> logs = new ArrayList<>();
    /** Connection delay of the radio, and whether it answers at all. */
    public long connectDelayMillis = 100;
    public boolean reachable = true;

    /** Bootloader: flash rows of ROW_SIZE bytes, FIRST_ROW to LAST_ROW of array 0. */
    public static final int ROW_SIZE = 64;
    public static final int FIRST_ROW = 0x10;
    public static final int LAST_ROW = 0x3F;
    public static final byte[] SILICON_ID = {(byte) 0xAA, 0x02, (byte) 0x96, 0x1E};
    public static final byte SILICON_REV = 0x00;
    public static final byte[] PRODUCT_ID = {0x01, 0x00, 0x4C, 0x4B};
    /** The application: its rows as hex, by row number (classic) or flash address (BLE). */
    public final Map<Integer, String> image = new TreeMap<>();
    /** In its bootloader since a reset; over BLE it then offers the OTA service. */
    public volatile boolean bootloader;
    private final Map<Integer, String> written = new TreeMap<>();
    private final StringBuilder rowStart = new StringBuilder();
    private boolean rowRefused;
    private final StringBuilder otaInput = new StringBuilder();

    /** Every command byte received, in order, and the data of each. */
    public final List<Character> received = Collections.synchronizedList(new ArrayList<>());
    public final List<String> receivedData = Collections.synchronizedList(new ArrayList<>());

    private final StringBuilder input = new StringBuilder();
    private final Deque<String> pendingFrames = new ArrayDeque<>();
    private int homingQueries;
    private boolean sendingLogLines;
    private String uploadHeader;
    private final List<String> uploadStations = new ArrayList<>();

    public Link(String name, String address, boolean ble) {
        this.name = name;
        this.address = address;
        this.ble = ble;
        stations.add("000000000000");
        stations.add("012C006400C8");
        stations.add("025800C80190");
        logs.add(new String[]{"01", pad("Standard", 15), "0028"});
        logs.add(new String[]{"07", "02O+50-0120" + "0300", "0029"});
        logs.add(new String[]{"03", pad("", 15), "002A"});
        LINKS.put(address, this);
    }

    public static Link forAddress(String address) {
        return LINKS.get(address);
    }

    // ------------------------------------------------------------------ bytes in, bytes out

    /**
     * Takes what the app wrote and returns what the LINK sends back, in order.
     */
    public synchronized List<byte[]> receive(byte[] bytes) {
        input.append(new String(bytes, StandardCharsets.ISO_8859_1));
        List<byte[]> out = new ArrayList<>();
        boolean progress = true;
        while (progress && input.length() > 0) {
            progress = false;
            char first = input.charAt(0);
            if (first == '&') {
                int end = input.indexOf("\r");
                if (end > 0 && input.length() >= end + 3) {
                    String frame = input.substring(0, end + 3);
                    input.delete(0, end + 3);
                    out.add(ascii(onFrame(frame)));
                    progress = true;
                }
            } else if (first == '+' || first == '-') {
                input.deleteCharAt(0);
                String next = onAppAck(first == '+');
                if (next != null)
                    out.add(ascii(next));
                progress = true;
            } else if (first == 0x01 && bootloader) {
                int end = bootloaderPacketLength(input);
                if (end > 0 && input.length() >= end) {
                    out.add(ascii(bootloaderPacket(input.substring(0, end))));
                    input.delete(0, end);
                    progress = true;
                }
            } else if (!ble && input.indexOf("$$$") == 0) {
                input.delete(0, 3);
                out.add(ascii("CMD\r\n"));
                progress = true;
            } else if (!ble && input.indexOf("U,") == 0 && input.indexOf("\r") > 0) {
                input.delete(0, input.indexOf("\r") + 1);
                out.add(ascii("AOK\r\n"));
                progress = true;
            } else if (!ble && (first == '$' || first == 'U') && input.length() < 16) {
                // a text command still arriving
            } else {
                input.deleteCharAt(0);
                progress = true;
            }
        }
        out.removeIf(b -> b.length == 0);
        return out;
    }

    private String onAppAck(boolean ack) {
        if (!ack) {
            pendingFrames.clear();
            sendingLogLines = false;
            return null;
        }
        if (!pendingFrames.isEmpty())
            return pendingFrames.poll();
        if (sendingLogLines) {
            sendingLogLines = false;
            return reply("-");
        }
        return null;
    }

    private String onFrame(String frame) {
        char command = frame.charAt(1);
        String data = frame.substring(2, frame.length() - 3);
        int sum = 0;
        for (byte b : frame.substring(1, frame.length() - 3).getBytes(StandardCharsets.ISO_8859_1))
            sum += b;
        String checksum = String.format("%02X", sum & 0xFF);
        if (!checksum.equalsIgnoreCase(frame.substring(frame.length() - 2)))
            return "-";

        received.add(command);
        receivedData.add(data);
        return answer(command, data);
    }

    // ------------------------------------------------------------------ the commands

    private String answer(char command, String data) {
        switch (command) {
            case '0': return reply(pad(presetName, 15));
            case '1': presetName = data.trim(); return "+";
            case '2': return startLog();
            case '3': presetLength = Integer.parseInt(data); return "+";
            case '4': blankPointStarted = true; return "+";
            case '5': blankPointEnded = true; return "+";
            case '6': return reply(diagnostic());
            case '7': return reply(hex2(stations.size()));
            case '8': return reply(hardwareVersion);
            case '9': motorsSynced = true; return "+";
            case ':': return reply(hex2(position));
            case ';': return homing();
            case 'A': jog(0, -1); return "+";
            case 'B': jog(1, 1); return "+";
            case 'C': jog(2, 1); return "+";
            case 'D': jog(0, 1); return "+";
            case 'E': jog(1, -1); return "+";
            case 'F': jog(2, -1); return "+";
            case 'G': return "+";
            case 'I': return reply(hex2(goTo(onStation() ? Math.max(1, position - 1) : 1)));
            case 'J': return reply(hex2(goTo(onStation() ? Math.min(stations.size(), position + 1) : 1)));
            case 'K': jog(0, -1); return "+";
            case 'L': jog(1, -1); return "+";
            case 'M': jog(2, -1); return "+";
            case 'N': jog(0, 1); return "+";
            case 'O': jog(1, 1); return "+";
            case 'P': jog(2, 1); return "+";
            case 'R': position = 1; goTo(1); bootloader = true; return "+";
            case 'S': return deleteFollowing();
            case 'T': return addStation();
            case 'U': return moveStation();
            case 'V': return deleteStation();
            case 'W': return reply(String.format("%04X", cycles));
            case 'X': return reply(softwareVersion);
            case 'Y': return startDownload();
            case 'Z': return upload(data);
            case '=': shippingReady = true; cycles = 0; return "+";
            case '<': return reply(console(data.trim()));
            case '>': return reply(String.valueOf(mode));
            case '@': return reply(lastLog());
            case '|': maintenanceCounter = 0; maintenanceResets++; return "+";
            case '(': clock = data; return "+";
            default: return "-";
        }
    }

    private void jog(int motor, int direction) {
        motors[motor] = Math.max(0, Math.min(0xFFFF, motors[motor] + direction * JOG_STEP));
    }

    private int goTo(int station) {
        if (stations.isEmpty())
            return position = 0xFF;
        position = station;
        String s = stations.get(station - 1);
        for (int m = 0; m < 3; m++)
            motors[m] = Integer.parseInt(s.substring(4 * m, 4 * m + 4), 16);
        return position;
    }

    private String motorsAsStation() {
        return String.format("%04X%04X%04X", motors[0], motors[1], motors[2]);
    }

    private boolean onStation() {
        return position >= 1 && position <= stations.size();
    }

    private String addStation() {
        int at = onStation() ? position : stations.size();
        stations.add(at, motorsAsStation());
        position = at + 1;
        return "+";
    }

    private String moveStation() {
        if (!onStation() || position == 1)
            return "-";
        stations.set(position - 1, motorsAsStation());
        return "+";
    }

    private String deleteStation() {
        if (!onStation() || position == 1)
            return "-";
        stations.remove(position - 1);
        goTo(position - 1);
        return "+";
    }

    private String deleteFollowing() {
        if (!onStation() || position == 1)
            return "-";
        while (stations.size() >= position)
            stations.remove(stations.size() - 1);
        goTo(position - 1);
        return "+";
    }

    private String homing() {
        if (!ble) {
            goTo(1);
            return homingResult == 'S' ? "+" : "-";
        }
        if (homingQueries < homingSteps) {
            homingQueries++;
            return reply("P");
        }
        homingQueries = 0;
        if (homingResult == 'S')
            goTo(1);
        return reply(String.valueOf(homingResult));
    }

    /** 'Y': the header and count now, then one station per ACK of the app. */
    private String startDownload() {
        pendingFrames.clear();
        for (String station : stations)
            pendingFrames.add(reply(station));
        return reply(presetHeader + hex2(stations.size()));
    }

    /** 'Z': 24 bytes of header and name, then stations ending '/' or, for the last, '.'. */
    private String upload(String data) {
        if (data.length() == 24) {
            uploadHeader = data;
            uploadStations.clear();
            return "+";
        }
        if (uploadHeader == null || data.length() != 13)
            return "-";
        for (char c : data.substring(0, 12).toCharArray())
            if (Character.digit(c, 16) < 0)
                return "-";
        uploadStations.add(data.substring(0, 12));
        if (data.charAt(12) == '.') {
            presetHeader = uploadHeader.substring(0, 9);
            presetName = uploadHeader.substring(9).trim();
            stations.clear();
            stations.addAll(uploadStations);
            uploadHeader = null;
            goTo(1);
        }
        return "+";
    }

    private String startLog() {
        pendingFrames.clear();
        if (ble) {
            for (int i = 0; i < logs.size(); i++)
                pendingFrames.add(reply(bleLogLine(i)));
            sendingLogLines = true;
            return reply("LINK " + name + "\nDAY " + day + "\nCYCLES " + cycles);
        }
        for (int i = 0; i < 80; i++) {
            String[] log = i < logs.size() ? logs.get(i) : new String[]{"00", pad("", 15), "0000"};
            pendingFrames.add(reply(log[0] + log[1] + log[2]));
        }
        return reply(String.format("%04X%02X%02X%02X%04X%04X", day, 80, 75, 90, maintenanceCounter, maintenanceResets));
    }

    private String bleLogLine(int i) {
        String[] log = logs.get(i);
        return (i + 1) + ";2026-12-" + String.format("%02d", 1 + Integer.parseInt(log[2], 16) % 28) + ";"
                + Integer.parseInt(log[0], 16) + ";" + i + ";" + log[1].trim();
    }

    private String lastLog() {
        if (logs.isEmpty())
            return ble ? "0;;0;0;" : "00" + pad("", 15) + "0000";
        int last = logs.size() - 1;
        if (ble)
            return bleLogLine(last);
        String[] log = logs.get(last);
        return log[0] + log[1] + log[2];
    }

    private String diagnostic() {
        return String.format("%04X%04X%04X%04X%04X%02X%04X%04X%04X%04X%04X%04X%04X",
                25, 246, motors[0], motors[1], motors[2], 92, 3, 100, 101, 102, day, maintenanceCounter, maintenanceResets);
    }

    /** The configuration console: NAME, CYCLES, STATIONS, VERSION, or NAME=value. */
    private String console(String text) {
        String key = text.toUpperCase();
        if (key.startsWith("NAME="))
            presetName = text.substring(5);
        if (key.startsWith("NAME"))
            return "NAME=" + presetName;
        if (key.equals("CYCLES"))
            return "CYCLES=" + cycles;
        if (key.equals("STATIONS"))
            return "STATIONS=" + stations.size();
        if (key.equals("VERSION"))
            return "VERSION=" + softwareVersion;
        return "UNKNOWN " + text;
    }

    // ------------------------------------------------------------------ the bootloader

    /** Takes an OTA write of the BLE bootloader and returns its reply once a packet is whole. */
    public synchronized byte[] receiveOta(byte[] bytes) {
        otaInput.append(new String(bytes, StandardCharsets.ISO_8859_1));
        int length = bootloaderPacketLength(otaInput);
        if (length < 0 || otaInput.length() < length)
            return new byte[0];
        String packet = otaInput.toString();
        otaInput.setLength(0);
        return ascii(bootloaderPacket(packet));
    }

    /** A bootloader packet's whole length (4 header bytes, its data, checksum and end), -1 before its length is in. */
    private static int bootloaderPacketLength(CharSequence input) {
        return input.length() < 4 ? -1 : 4 + (input.charAt(2) | input.charAt(3) << 8) + 3;
    }

    private String bootloaderPacket(String packet) {
        byte[] p = packet.getBytes(StandardCharsets.ISO_8859_1);
        int n = p.length;
        if (p[n - 1] != 0x17 || checksum(p, n - 3) != ((p[n - 3] & 0xFF) | (p[n - 2] & 0xFF) << 8))
            return bootloaderReply(0x08);
        byte[] data = java.util.Arrays.copyOfRange(p, 4, n - 3);
        switch (p[1]) {
            case 0x38: // enter: silicon id and revision, bootloader version
                if (data.length == 6 && !java.util.Arrays.equals(PRODUCT_ID, java.util.Arrays.copyOf(data, 4)))
                    return bootloaderReply(0x05);
                written.clear();
                rowStart.setLength(0);
                rowRefused = false;
                return bootloaderReply(0, SILICON_ID[0], SILICON_ID[1], SILICON_ID[2], SILICON_ID[3], SILICON_REV, 1, 0, 0);
            case 0x32: // flash size of an array
                return data[0] != 0 ? bootloaderReply(0x0A) : bootloaderReply(0, FIRST_ROW, 0, LAST_ROW, 0);
            case 0x37: // a first piece of a row
                rowStart.append(hex(data, 0, data.length));
                return bootloaderReply(0);
            case 0x39: // program row: array, row LE, the rest of its data
                return program((data[1] & 0xFF) | (data[2] & 0xFF) << 8, data[0] == 0, hex(data, 3, data.length - 3), null);
            case 0x49: // program data: address LE, CRC-32C of the row LE, the rest of its data
                return program(le32(data, 0), true, hex(data, 8, data.length - 8), le32(data, 4));
            case 0x3A: { // verify row: its checksum
                String row = written.get((data[1] & 0xFF) | (data[2] & 0xFF) << 8);
                if (row == null)
                    return bootloaderReply(0x0A);
                int sum = 0;
                for (byte b : unhex(row))
                    sum += b;
                return bootloaderReply(0, -sum);
            }
            case 0x31: // verify the application
                return bootloaderReply(0, written.isEmpty() || rowRefused ? 0 : 1);
            case 0x4C: case 0x4D: // application metadata, EIV
                return bootloaderReply(0);
            case 0x35: // sync: no answer
                rowStart.setLength(0);
                return "";
            case 0x3B: // exit: a verified application replaces the old one
                if (!written.isEmpty() && !rowRefused) {
                    image.clear();
                    image.putAll(written);
                }
                bootloader = false;
                return "";
            default:
                return bootloaderReply(0x05);
        }
    }

    /** A whole row: in range, ROW_SIZE bytes and, with a CRC, matching it; refused otherwise. */
    private String program(int row, boolean inArray, String rest, Integer crc) {
        String data = rowStart + rest;
        rowStart.setLength(0);
        int status = 0;
        if (!inArray || (crc == null && (row < FIRST_ROW || row > LAST_ROW)))
            status = 0x0A;
        else if (data.length() != 2 * ROW_SIZE)
            status = 0x03;
        else if (crc != null) {
            CRC32C crc32c = new CRC32C();
            crc32c.update(unhex(data));
            if ((int) crc32c.getValue() != crc)
                status = 0x04;
        }
        if (status != 0) {
            rowRefused = true;
            return bootloaderReply(status);
        }
        written.put(row, data);
        return bootloaderReply(0);
    }

    private static String bootloaderReply(int status, int... data) {
        byte[] r = new byte[data.length + 7];
        r[0] = 0x01;
        r[1] = (byte) status;
        r[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++)
            r[4 + i] = (byte) data[i];
        int sum = checksum(r, data.length + 4);
        r[data.length + 4] = (byte) sum;
        r[data.length + 5] = (byte) (sum >> 8);
        r[data.length + 6] = 0x17;
        return new String(r, StandardCharsets.ISO_8859_1);
    }

    /** The packets' checksum: the 16-bit two's complement of their byte sum. */
    private static int checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += bytes[i] & 0xFF;
        return -sum & 0xFFFF;
    }

    private static int le32(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16 | (bytes[at + 3] & 0xFF) << 24;
    }

    private static String hex(byte[] bytes, int from, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < from + count; i++)
            text.append(String.format("%02X", bytes[i] & 0xFF));
        return text.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    // ------------------------------------------------------------------ framing

    /** A reply frame: '%', payload, '\r', checksum of the payload as two hex digits. */
    public static String reply(String payload) {
        int sum = 0;
        for (byte b : payload.getBytes(StandardCharsets.ISO_8859_1))
            sum += b & 0xFF;
        return "%" + payload + "\r" + String.format("%02X", sum & 0xFF);
    }

    private static String hex2(int value) {
        return String.format("%02X", value & 0xFF);
    }

    private static String pad(String text, int length) {
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() < length)
            builder.append(' ');
        return builder.toString();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
