package ca.renbevik.adapt.Comm;

/**
 * Enum qui détermine la priorité d'une commande
 */
public enum E_COMMAND_PRIORITY {

    /**
     * Command's shorter constructors never pick NONE; only an explicit priority argument sets it.
     */
    NONE,
    ADD_TOP_WITHOUT_REMOVING_PREVIOUS,                // Ajoute la commande au top sans enlever les anciennes
    REMOVE_PREVIOUS_SIMILAR_COMMANDS,    // Enleve les précédentes commandes similaires (utilisé par défaut)
    REMOVE_ALL_PREVIOUS_COMMANDS,
}
