/*
 * Tests LINKPacket both ways. Framing a Command gives '&', the command character, the data, a
 * carriage return and a two-digit hex checksum. Reading a '%' reply gives back its payload, or
 * null with a toast when the checksum or framing is wrong.
 */
package ca.renbevik.adapt.Comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import ca.renbevik.adapt.Tools;

@RunWith(RobolectricTestRunner.class)
public class LINKPacketTest {

    private static String frame(Command command) {
        return new String(new LINKPacket(command).toBytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void framesCommandWithDataAndZeroPaddedChecksum() {
        // The checksum is the low byte of the sum of the characters between '&' and the carriage
        // return; here that is only ':' (0x3A).
        assertEquals("&:\r3A", frame(new Command(E_LINK_COMMAND.Comm_Receive_Position, (ExceptionHandler) null)));
        assertEquals("&37\r6A", frame(new Command(E_LINK_COMMAND.Comm_Send_Preset_Length, "7".getBytes(), (ExceptionHandler) null)));
        // '1' + 'R' + 'a' + 'm' + 'p' = 0x1C1, kept to its low byte C1.
        assertEquals("&1Ramp\rC1", frame(new Command(E_LINK_COMMAND.Comm_Send_Preset_Name, "Ramp".getBytes(), (ExceptionHandler) null)));
        // A sum of 0x105 wraps to 5 and is written with a leading '0'.
        assertEquals("&GzD\r05", frame(new Command(E_LINK_COMMAND.Comm_Cancel, "zD".getBytes(), (ExceptionHandler) null)));
    }

    @Test
    public void replyPayloadReturnedWhenChecksumMatches() {
        // On replies only the payload after '%' is summed: '0' + '5' = 0x65.
        assertArrayEquals("05".getBytes(), new LINKPacket("%05\r65".getBytes()).getData());
        assertArrayEquals("011400".getBytes(), new LINKPacket("%011400\r26".getBytes()).getData());
        // Lower-case hex is accepted too.
        assertArrayEquals("FF".getBytes(), new LINKPacket("%FF\r8c".getBytes()).getData());
    }

    @Test
    public void badChecksumOrFramingRefusedWithToast() {
        // An activity is set on Tools so that a refused packet can show its toast.
        Tools.AppMainActivity = Robolectric.buildActivity(Activity.class).setup().get();

        assertNull(new LINKPacket("%05\r66".getBytes()).getData());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PACKET INVALID"));

        // No carriage return before the checksum here, and no checksum at all on the next line;
        // both are refused.
        assertNull(new LINKPacket("%05x65".getBytes()).getData());
        assertNull(new LINKPacket("%\r".getBytes()).getData());
        // Checksum characters that are not hex, as line noise gives.
        assertNull(new LINKPacket("%05\rZZ".getBytes()).getData());
    }
}
