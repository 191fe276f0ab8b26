package ca.renbevik.adapt.Comm;

/**
 * Interface de traitement des exceptions de commandes envoyées par la Link
 */
public interface ExceptionHandler {

    /**
     * Traite une exception
     */
    void handleException(Exception exception);
}
