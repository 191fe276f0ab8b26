package ca.renbevik.adapt.Comm;

/**
 * Utilisée par les classes qui veulent recevoir des données.
 */
public interface DataListenerInterface {

    /**
     * A Command may carry no listener, so callers check for null before calling this.
     */
    void OnDataReceived(byte[] mbData);
}
