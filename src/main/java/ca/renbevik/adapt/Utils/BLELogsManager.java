/*
 * Collects BLE log records as they arrive and exports them either as one byte array with '&'
 * between records or as CSV text. The CSV output is the decoded header lines, a column row, then
 * one line per record in arrival order. toCSVString needs setHeader to have run first, because
 * m_Header is only assigned there.
 */
package ca.renbevik.adapt.Utils;

import android.util.Log;

import ca.renbevik.adapt.Comm.BLELog;
import ca.renbevik.adapt.Tools;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.List;

public class BLELogsManager {
    private List<BLELog> m_Link_Logs;
    String[] m_Header;
    static int BLE_TOTAL_LOGS = 100;

    byte[] m_rawHeader;
    //constructor
    public BLELogsManager() {
        m_Link_Logs = new ArrayList<>();
    }

    public void addLog(byte[] log){
        BLELog bleLog = new BLELog(log);
        Log.d("LOG ADDED", bleLog.logId + bleLog.eventName);
        m_Link_Logs.add(bleLog);
    }
    public byte[] getRawLines(){
        byte[] rawLines = new byte[0];

        for (int i = 0; i < m_Link_Logs.size(); i++) {
            byte[] rawline = m_Link_Logs.get(i).getBytes();
            rawLines = Bytes.concat(rawLines, rawline);
            // The separator goes only between records, so three logs give three records and two
            // '&' bytes, and an empty list returns a zero-length array.
            if(i != m_Link_Logs.size() - 1)
                rawLines = Bytes.concat(rawLines, new byte[]{ '&' } );
        }
        return rawLines;
    }

    public byte[] getRawHeader(){
        return m_rawHeader;
    }

    public void setHeader(byte[] rawHeader){
        m_rawHeader = rawHeader;
        // The header bytes are decoded to text and split on newlines, and each piece becomes its
        // own CSV line ahead of the column row.
        m_Header = Tools.getStringFromBytes(m_rawHeader).split("\n");
    }

    public String toCSVString() throws Exception {
        StringBuilder SB = new StringBuilder();
        int log = 0;
        for (int i = 0; i < m_Header.length; i++) {
            SB.append(m_Header[i]);
            SB.append(System.getProperty("line.separator"));
        }
        SB.append("LOG_ID;EVENT_NAME;LOG_PAYLOAD;DATE");

        for (BLELog bleLog : m_Link_Logs) {
            // The counter starts at 1 for the first record, so an error message reports the
            // record's position counting from 1.
            log++;
            SB.append(System.getProperty("line.separator"));
            try{
                SB.append(bleLog.toCSVString());
            }catch(Exception e){
                throw new Exception(String.format("LOG# %d - RAW DATA: %s", log, bleLog.getData()));
            }
        }
        return SB.toString();
    }
}
