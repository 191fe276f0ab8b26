/*
 * Splits one ';'-separated log record into public string fields, keeps the raw bytes and their
 * decoded text, and renders a reordered CSV line.
 */
package ca.renbevik.adapt.Comm;

import ca.renbevik.adapt.Tools;

public class BLELog {
    public byte[] logBytes;
    public String logId = "";
    public String eventDate = "";
    public String eventName = "";
    public String logIndex = "";
    public String logPayload = "";
    public String logRawData = "";

    public BLELog(byte[] log) {
        this.logBytes = log;
        logRawData = Tools.getStringFromBytes(this.logBytes);
        String logString = Tools.getStringFromBytes(log);
        // Fields are separated by ';'
        try {
            // split drops trailing empty fields, so fewer than four fields throws; fields assigned
            // before the throw keep their values, e.g. "a;b" sets logId and eventDate, then
            // eventName becomes "EMPTY".
            String[] logParts = logString.split(";");
            logId = logParts[0];
            eventDate = logParts[1];
            eventName = logParts[2];
            logIndex = logParts[3];
            if (logParts.length > 4) {
                // Only the fifth field is kept, so payload text after another ';' is lost.
                logPayload = logParts[4];
            } else {
                logPayload = "";
            }
        }
        catch(Exception e){
            eventName = "EMPTY";
            logPayload = "";
        }

    }

    public String getData() {
        return this.logRawData;
    }
    public byte[] getBytes() {
        return this.logBytes;
    }
    /**
     * Fields come out as id, name, payload, date, and logIndex is left out.
     */
    public String toCSVString(){
        return logId + ";" + eventName + ";" + logPayload + ";" + eventDate;
    }

}
