/*
 * Holds one preset station's three motor positions, parsed from a 12-hex-digit record, and writes
 * the record back from the text of three attached edit fields.
 */
package ca.renbevik.adapt.Comm;

import ca.renbevik.adapt.Components.EditTextWithRevertButton;

public class Station {

    public int index;

    private EditTextWithRevertButton travelM1;
    private EditTextWithRevertButton tiltM2;
    private EditTextWithRevertButton pivotM3;

    public int travel_m1;
    public int tilt_m2;
    public int pivot_m3;

    /**
     * Each 4-digit hex group becomes a value from 0 to 65535, so "0064" gives 100. A string
     * shorter than 12 characters throws.
     */
    public Station(int index, String hex) {
        this.index = index;
        this.travel_m1 = Integer.parseInt(hex.substring(0,4), 16);
        this.tilt_m2 = Integer.parseInt(hex.substring(4,8), 16);
        this.pivot_m3 = Integer.parseInt(hex.substring(8,12), 16);
    }

    /**
     * Reads the edit fields as decimal text, not the parsed int fields, and formats each value as
     * at least four uppercase hex digits, so "100" gives "0064". The setters must run first, and
     * non-numeric text throws.
     */
    public String toHexString() {
        String output = "";
        output += String.format("%04X", Integer.parseInt(travelM1.getEditText().getText().toString()));
        output += String.format("%04X", Integer.parseInt(tiltM2.getEditText().getText().toString()));
        output += String.format("%04X", Integer.parseInt(pivotM3.getEditText().getText().toString()));
        return output;
    }

    public void setTravelM1(EditTextWithRevertButton travelM1) {
        this.travelM1 = travelM1;
    }

    public EditTextWithRevertButton getTravelM1() {
        return travelM1;
    }

    public void setTiltM2(EditTextWithRevertButton tiltM2) {
        this.tiltM2 = tiltM2;
    }

    public EditTextWithRevertButton getTiltM2() {
        return tiltM2;
    }

    public void setPivotM3(EditTextWithRevertButton pivotM3) {
        this.pivotM3 = pivotM3;
    }

    public EditTextWithRevertButton getPivotM3() {
        return pivotM3;
    }
}
