/*
 * Parses a link's raw log dump into summary counters and a fixed array of 80 LinkLog entries, then
 * renders them as CSV text. The parsing constructor reads an 18-byte header followed by 80 records
 * of 21 bytes each. Any failure is rethrown as one exception naming the stage, the byte counts,
 * the record index and that record's bytes. getLogs returns the array itself, not a copy.
 */
package ca.renbevik.adapt.Utils;

import ca.renbevik.adapt.Comm.LinkLog;
import ca.renbevik.adapt.Tools;

public class LogsManager {
    /**
     * Each record is 2 bytes of code, 15 data bytes and 4 bytes of day, which is 2 + 15 + 4 = 21.
     */
    private static final int TOTAL_LOG_LENGTH = 21;
    public static final int TOTAL_LOGS = 80;
    private LinkLog[] m_Link_Logs;
    private int m_ActualDay;
    private short mTravelPercent;
    private short mTiltPercent;
    private short mPivotPercent;
    private int mMaintenanceCounter;
    private int mMaintenanceResetCount;
    //constructor
    public LogsManager() {
        m_Link_Logs = new LinkLog[TOTAL_LOGS];
    }
    //constructor
    public LogsManager(byte[] rawData) throws Exception {
        // errorKind holds the last stage started, so the rethrown message names where parsing
        // stopped. All header fields after the day share the day's label.
        String errorKind = "";
        byte[] fullRawLog = null;
        // 80 × 21 = 1680 record bytes, so rawData needs at least 18 + 1680 = 1698 bytes or the
        // arraycopy throws.
        int FULL_HEX_LINK_LOG_BYTE_LENGTH = TOTAL_LOGS * TOTAL_LOG_LENGTH;
        int indexOfLog = 0;
        try{
            m_Link_Logs = new LinkLog[TOTAL_LOGS];
            errorKind = "ERROR WITH ACTUAL DAY";
            // The header layout is day at 0–3, travel at 4–5, tilt at 6–7, pivot at 8–9,
            // maintenance counter at 10–13 and reset count at 14–17.
            m_ActualDay = Tools.getIntFromByteHexString(rawData, 0, 4);

            mTravelPercent = Tools.getShortFromByteHexString(rawData, 4, 2);
            mTiltPercent = Tools.getShortFromByteHexString(rawData, 6, 2);
            mPivotPercent = Tools.getShortFromByteHexString(rawData, 8, 2);
            mMaintenanceCounter = Tools.getIntFromByteHexString(rawData, 10, 4);
            mMaintenanceResetCount = Tools.getIntFromByteHexString(rawData, 14, 4);
            
            fullRawLog = new byte[FULL_HEX_LINK_LOG_BYTE_LENGTH];
            errorKind = "SPLITTING ARRAY";
            System.arraycopy(rawData, 18, fullRawLog, 0, FULL_HEX_LINK_LOG_BYTE_LENGTH);


            for (indexOfLog = 0; indexOfLog < m_Link_Logs.length; indexOfLog++) {
                errorKind = "ERROR WITH LOG CODE";
                // Offsets are relative to the record start; record 3, for example, starts at 63,
                // its code covers 63–64, its data 65–79 and its day 80–83.
                short code = Tools.getShortFromByteHexString(fullRawLog, TOTAL_LOG_LENGTH * indexOfLog, 2);

                errorKind = "ERROR WITH LOG DATA";
                byte[] Data = new byte[15];
                System.arraycopy(fullRawLog, (TOTAL_LOG_LENGTH * indexOfLog) + 2, Data, 0, Data.length);

                errorKind = "ERROR WITH LOG DAY";
                int actualDay = Tools.getIntFromByteHexString(fullRawLog, (TOTAL_LOG_LENGTH * indexOfLog) + 17, 4);
                m_Link_Logs[indexOfLog] = new LinkLog(code, Data, actualDay);
            }
        }catch(Exception E){
            // indexOfLog is still 0 when the header or the split fails, so those errors report log
            // #0.
            throw new Exception(String.format("LogOnly/RawData %d/%d - LOG #%d - Error KIND: %s - RAW DATA: %s - Total Log Length: %d",
                    (fullRawLog != null ? fullRawLog.length : 0), rawData.length, indexOfLog, errorKind, Tools.getStringFromBytes(fullRawLog, indexOfLog * TOTAL_LOG_LENGTH, TOTAL_LOG_LENGTH), TOTAL_LOG_LENGTH));
        }
    }

    public LinkLog[] getLogs() {
        return this.m_Link_Logs;
    }

    public int getActualDay() {
        return this.m_ActualDay;
    }

    public void setActualDay(int ActualDay) {
        this.m_ActualDay = ActualDay;
    }

    public String toCSVString(String m_cycles, String m_softwareVersion) throws Exception {
        StringBuilder SB = new StringBuilder();
        SB.append("Link Version :");
        SB.append(m_softwareVersion);
        SB.append(System.getProperty("line.separator"));

        SB.append("Cycles :");
        SB.append(m_cycles);
        SB.append(System.getProperty("line.separator"));

        SB.append("Actual Day :");
        SB.append(this.m_ActualDay);
        SB.append(System.getProperty("line.separator"));

        SB.append("Travel% :");
        SB.append(mTravelPercent);
        SB.append(System.getProperty("line.separator"));

        SB.append("Tilt% :");
        SB.append(mTiltPercent);
        SB.append(System.getProperty("line.separator"));

        SB.append("Pivot% :");
        SB.append(mPivotPercent);
        SB.append(System.getProperty("line.separator"));

        SB.append("Maintenance Counter :");
        SB.append(mMaintenanceCounter);
        SB.append(System.getProperty("line.separator"));

        SB.append("Maintenance Reset Count :");
        SB.append(mMaintenanceResetCount);
        SB.append(System.getProperty("line.separator"));



        SB.append("LOG_TYPE;DATA;DAY");
        int log = 0;
        for (LinkLog link_log : m_Link_Logs) {
            // EMPTY_LOG entries are skipped, and log counts only written entries, so the reported
            // LOG# is the position among non-empty logs, not the array index.
            if (link_log.getLogType() != LinkLog.E_LOG_TYPE.EMPTY_LOG) {
                log++;
                SB.append(System.getProperty("line.separator"));
                try{
                    SB.append(link_log.toCSVString());
                }catch (Exception e){
                    throw new Exception(String.format("LOG# %d - RAW DATA: %s", log, Tools.getStringFromBytes(link_log.getData())));
                }
            }
        }
        return SB.toString();
    }
}
