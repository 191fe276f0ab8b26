package ca.renbevik.adapt.Comm;

import ca.renbevik.adapt.Tools;

/**
 * A LinkPacket represents a levio link command.
 * It HAS a command and serves as a mean to transfer data.
 */
public class LINKPacket {

    /**
     * The packet to be sent via LEVIOLINK
     */
    private final byte[] mPacket;

    /**
     * Constructs a LinkPacket from a command
     * @param command the data to be formatted for transmission
     */
    public LINKPacket(Command command) {
        // Layout is start byte, command byte, data, end byte, then two ASCII hex checksum
        // characters, so the packet is always 5 + data length bytes. A null payload gives a 5-byte
        // packet.
        byte[] data;
        if (command.getDataToSend() == null)
            data = new byte[0];
        else
            data = command.getDataToSend();

        mPacket = new byte[5 + data.length];

        // Start of packet
        mPacket[0] = E_LINK_COMMAND.Comm_Start_Send.asByte();

        //Checksum
        int checksum = command.getLinkCommand().asByte();

        //Adding command
        mPacket[1] = (byte)checksum;

        //Adding the data
        for (int i = 2; i < data.length+2; i++) {
            mPacket[i] = data[i-2];
            checksum += data[i-2];
        }

        // marking end of packet
        mPacket[data.length+2] =  E_LINK_COMMAND.Comm_End.asByte();

        //adding checksum
        byte[] check_sum_bytes = Integer.toHexString((checksum) & 0xFF).toUpperCase().getBytes();
        // The checksum is command plus data modulo 256, sent as two uppercase hex characters. A
        // single digit is padded with '0' (0x30), so a sum of 0x1A3 sends "A3" and a sum of 0x05
        // sends "05".
        if (check_sum_bytes.length == 2) {
            mPacket[data.length + 3] = check_sum_bytes[0];
            mPacket[data.length + 4] = check_sum_bytes[1];
        } else {
            mPacket[data.length + 3] = 0x30;
            mPacket[data.length + 4] = check_sum_bytes[0];
        }

    }


    /**
     * Wraps received bytes as they are; they are only checked when getData is called.
     */
    public LINKPacket(byte[] byteStream) {
        this.mPacket = byteStream;
    }

    public byte[] toBytes() {
        return this.mPacket;
    }
    private boolean isValid() {
        // Five bytes covers start, command, end and two checksum characters. The end byte sits
        // third from last, and the checksum covers every byte between start and end.
        if (mPacket != null &&
                mPacket.length >= 5 &&  //Levio link minimum
                (mPacket[0] == E_LINK_COMMAND.Comm_Start_Send.asByte()
                        || mPacket[0] == E_LINK_COMMAND.Comm_Start_Receive.asByte())  //Starting byte is okay
                && mPacket[mPacket.length - 3] == E_LINK_COMMAND.Comm_End.asByte() //Ending byte is okay
                ) {
            //Checksum check
            int sum = 0;
            for (int i = 1; i < this.mPacket.length - 3; i++) {
                sum += this.mPacket[i];
            }
            String checkstring = String.valueOf(new char[]{(char) mPacket[mPacket.length - 2], (char) mPacket[mPacket.length - 1]});
            int checksumOfPacket;
            try {
                checksumOfPacket = Integer.parseInt(checkstring, 16);
            } catch (NumberFormatException e) {
                return false;   //Checksum characters that are not hex
            }
            return (sum & 0xFF) == checksumOfPacket;
        } else {
            return false;   //Not valid if any of those are false
        }
    }

    /**
     * Returns the data portion of this link packet.
     * @return the data portion of the packet will return null if packet is invalid
     */
    public byte[] getData() {
        // Returns the command byte followed by the data, dropping start, end and checksum.
        if (isValid() && mPacket.length > 4  ) {
            byte[] data = new byte[mPacket.length - 4];
            System.arraycopy(mPacket, 1, data, 0, mPacket.length - 4);
            return data;
        } else {
            if (mPacket != null && mPacket.length > 1)
                Tools.showMessage("PACKET INVALID FOR" + E_LINK_COMMAND.valueOf(mPacket[1]));
            else
                Tools.showMessage("PACKET INVALID");
            return null;
        }
    }
}
