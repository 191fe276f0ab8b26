package ca.renbevik.adapt.Comm;

/**
 * Enum qui détermine ce qui doit être fait avec une commande après l'envoi
 */
public enum E_COMMAND_REMOVE {

    /**
     * Unlike E_COMMAND_PRIORITY, NONE is not the first constant here, so the ordinals of the two
     * enums differ.
     */
    ALL_COMMANDS,
    NONE,
    NEXT_COMMAND
}
