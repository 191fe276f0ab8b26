/*
 * Checked exception carrying only a message describing the failure.
 */
package ca.renbevik.adapt.Bluetooth;

public class LinkConnectFailureException extends Exception {
    public LinkConnectFailureException(String msg) {
        super(msg);
    }
}
