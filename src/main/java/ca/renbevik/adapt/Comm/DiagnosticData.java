/*
 * Decodes a diagnostic reply buffer into motor current, battery voltages, encoder counts and day
 * and maintenance counters, each read at a fixed offset and width through Tools and stored in
 * final fields, and formats them as labelled text.
 */
package ca.renbevik.adapt.Comm;

import ca.renbevik.adapt.Tools;

public class DiagnosticData {
    private final float MotorCurrent;
    private final float CarBatteryVoltage;
    private final float NineVoltBatteryVoltage;
    /**
     * Only the three encoder counts are public; the other values are reachable only through
     * toString.
     */
    public final short TravelEncoderCount; // Counts
    public final short TiltEncoderCount; // Counts
    public final short PivotEncoderCount; // Counts
    private final int LastDayR;
    private final int LastDayKTravel;
    private final int LastDayKTilt;
    private final int LastDayKPivot;
    private final int ActualDay;
    private final int MaintenanceCounter;
    private final int MaintenanceResetCount;

    public DiagnosticData(byte[] data) {

        // The (short) cast keeps the low 16 bits as a signed value before scaling, so a result of
        // 65535 becomes -1 and then -0.1.
        this.MotorCurrent = (short) Tools.getIntFromByteHexString(data, 0, 4) / 10.0f; // Amps
        this.CarBatteryVoltage = (short) Tools.getIntFromByteHexString(data, 4, 4) / 10.0f; // Volts
        this.TravelEncoderCount = (short) Tools.getIntFromByteHexString(data, 8, 4); // Counts
        this.TiltEncoderCount = (short) Tools.getIntFromByteHexString(data, 12, 4); // Counts
        this.PivotEncoderCount = (short) Tools.getIntFromByteHexString(data, 16, 4); // Counts
        // This value has width 2 and is read through the short variant, so it has no extra cast
        // before the divide by ten.
        this.NineVoltBatteryVoltage = Tools.getShortFromByteHexString(data, 20, 2) / 10.0f; // Volts
        this.LastDayR = Tools.getIntFromByteHexString(data, 22, 4);
        this.LastDayKTravel = Tools.getIntFromByteHexString(data, 26, 4);
        this.LastDayKTilt = Tools.getIntFromByteHexString(data, 30, 4);
        this.LastDayKPivot = Tools.getIntFromByteHexString(data, 34, 4);
        this.ActualDay = Tools.getIntFromByteHexString(data, 38, 4);

        // The last two counters are optional: offset 42 with width 4 needs 46 entries and offset
        // 46 needs 50, so a shorter buffer leaves them at 0.
        if(data.length >= 46) {
            this.MaintenanceCounter = Tools.getIntFromByteHexString(data, 42, 4);
        } else {
            this.MaintenanceCounter = 0;
        }

        if(data.length >= 50) {
            this.MaintenanceResetCount = Tools.getIntFromByteHexString(data, 46, 4);
        } else {
            this.MaintenanceResetCount = 0;
        }
    }

    @Override
    public String toString() {
        // The arguments follow the labels, not the field order, so ActualDay prints before
        // LastDayR.
        return String.format("Motor Current: %f\nCar Battery Voltage: %f\nTravel Encoder: %d\nTilt Encoder: %d\nPivot Encoder: %d\n9V Battery Voltage: %f\nActual Day: %d\nLast Calculation r: %d\nLast Calculation k Travel: %d\nLast Calculation k Tilt: %d\nLast Calculation k Pivot: %d\nMaintenance Counter: %d\nMaintenance Reset Count: %d",
                this.MotorCurrent,
                this.CarBatteryVoltage,
                this.TravelEncoderCount,
                this.TiltEncoderCount,
                this.PivotEncoderCount,
                this.NineVoltBatteryVoltage,
                this.ActualDay,
                this.LastDayR,
                this.LastDayKTravel,
                this.LastDayKTilt,
                this.LastDayKPivot,
                this.MaintenanceCounter,
                this.MaintenanceResetCount);

    }
}
