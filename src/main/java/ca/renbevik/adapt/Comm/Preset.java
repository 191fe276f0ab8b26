/*
 * Splits a preset text into a 9-character header followed by 12-character station records,
 * building one Station per record. It rebuilds the text from the header plus each station's
 * current edited values.
 */
package ca.renbevik.adapt.Comm;

import ca.renbevik.adapt.Tools;

import java.util.ArrayList;
import java.util.Arrays;

public class Preset {

    int FILE_HEADER_LENGTH = 9;
    int TRAME_LENGTH = 12;
    public byte[] rawBytes;
    public byte[] tramesBytes;
    public byte[] headerBytes;
    public String name;
    public String header;
    public String trames;
    public ArrayList<Station> stations;
    public int nbTrames;


    public Preset(String hex, String name) {

        stations = new ArrayList<Station>();

        rawBytes = hex.getBytes();
        this.name = Tools.padRight(name, 15);
        header = hex.substring(0, FILE_HEADER_LENGTH);
        headerBytes = Arrays.copyOfRange(rawBytes, 0, FILE_HEADER_LENGTH);
        trames = hex.substring(FILE_HEADER_LENGTH);
        tramesBytes = Arrays.copyOfRange(rawBytes, FILE_HEADER_LENGTH, rawBytes.length);
        // The integer division runs before Math.ceil, so trailing characters fewer than 12 form no
        // station; for example, 9 + 36 characters give 3 stations.
        nbTrames = (int)Math.ceil(tramesBytes.length / TRAME_LENGTH);

        for (int i = 0; i < nbTrames; i++) {
            stations.add(new Station(i, trames.substring(i * TRAME_LENGTH, i * TRAME_LENGTH + TRAME_LENGTH)));
        }

    }

    /**
     * Every station's three edit fields must be attached before this call.
     */
    public String toHexString() {
        String output = header;

        for (int i = 0; i < stations.size(); i++) {
            output += stations.get(i).toHexString();
        }

        return output;
    }
}
