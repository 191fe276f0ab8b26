package ca.renbevik.adapt.Comm;

import java.util.HashMap;
import java.util.Map;

public enum E_LINK_COMMAND {
    // Commandes envoyées à l'appareil (caractère, taille de la réponse, -1 si aucune)

    Comm_Receive_Preset_Name('0', 19),        // 0 - Réception du nom du Preset
    Comm_Send_Preset_Name('1', -1),           // 1 - Envoi du nom du Preset
    Comm_Receive_LOG('2', 22),                 // 2 - Réception des logs
    Comm_Send_Preset_Length('3', -1),         // 3 - Envoi de la longueur du Preset
    Comm_Send_Blank_Obsctruction_Start('4', -1),     // 4 - Envoi commande blank drive start
    Comm_Send_Blank_Obsctruction_End('5', -1),       // 5 - Envoi commande blank drive end
    Comm_Receive_Diagnostic_Data('6', -1),    // 6 - Réception des données de la page de diagnostic
    Comm_Receive_Total_Stations('7', 6),       // 7 - Réception du nombre de stations
    Comm_Receive_Hardware_Version('8', 6),             // 8 - Reception de la version hardware
    Comm_Sync_Motors('9', -1),                // 9 - Contrôle des moteurs

    Comm_Receive_Position(':', 6),              // : - Réception de la position travel/tilt/pivot
    /**
     * Three constants share ';'. valueOf(byte) returns only the last one declared,
     * Comm_Zero_Reset_With_Response_No_Preset, because later map entries overwrite earlier ones,
     * so reordering them changes that result.
     */
    Comm_Zero_Reset(';', -1),                   // ; - Zéro reset de la machine
    Comm_Zero_Reset_With_Response(';', -1),     // ; - Zéro reset de la machine
    Comm_Zero_Reset_With_Response_No_Preset(';', -1),   

    // Commandes de contrôle
    Comm_Pendant_Travel_Backward('A', -1),     // A - Travel vers l'arrière
    Comm_Pendant_Tilt_Up('B', -1),             // B - Contrôle le tilt vers le haut
    Comm_Pendant_Pivot_Outward('C', -1),       // C - Fait sortir le pivot de la machine
    Comm_Pendant_Travel_Forward('D', -1),      // D - Travel vers l'avant
    Comm_Pendant_Tilt_Down('E', -1),           // E - Contrôle le tilt vers le bas
    Comm_Pendant_Pivot_Inward('F', -1),        // F - Fait rentrer le pivot dans la machine
    Comm_Cancel('G', -1),                      // G - Annule la commande en cours
    
    // Commandes de Preset 
    Comm_Previous_Station('I', 6),                // I - Station précédente
    Comm_Next_Station('J', 6),                    // J - Station suivante
    Comm_Motor_Travel_Backward('K', -1),         // K - Travel vers l'arrière
    Comm_Motor_Tilt_Down('L', -1),               // L - Tourne vers le bas
    Comm_Motor_Pivot_Inward('M', -1),            // M - Tourne vers l'intérieur
    Comm_Motor_Travel_Forward('N', -1),          // N - Travel vers l'avant
    Comm_Motor_Tilt_Up('O', -1),                 // O - Tourne vers le haut
    Comm_Motor_Pivot_Outward('P', -1),           // P - Tourne vers l'extérieur

    // Commandes application
    Comm_Reset('R', -1),                             // R - Reset des positions

    // Commandes d'édition de Preset et de sauvegarde
    Comm_Delete_All_Station('S', -1),                // S - Supprime toutes les stations
    Comm_Add_Station('T', -1),                       // T - ajoute une station à une position
    Comm_Move_Station('U', -1),                      // U - Bouge une station
    Comm_Delete_Station('V', -1),             // V - Supprime une station

    //Commande de calibration
    Comm_Receive_Cycles('W', 8),                // W - Réception du nombre de cycles
    Comm_Receive_Software_Version_Number('X', 10), // X - Récéption du numéro de version software
    Comm_Receive_Trame('Y', 15),                    // Y - Réception
    Comm_Send_Trames('Z', -1),                        // Z - Envoi

    // Commandes spéciales du protocole
    Comm_Start_Receive('%', -1),                      // % - Commandes de démarrage du mode de réception
    Comm_OLD_Start_Send('#', -1),                     // #
    Comm_Start_Send('&', -1),                         // & - Commandes de démarrage du mode d'envoi
    Comm_End('\r', -1),                  // \r  - Commande de fin de trame
    Comm_ACK('+', -1),          // + - ACK = Acknowledgement
    Comm_NACK('-', -1),                       // - - NACK = Not Acknowledgement
    
    Comm_ReadyForShipping('=', -1),              // =
    Comm_SendConfigurationCommand('<', -1),      // <
    Comm_ReceiveCurrentMode('>', 5),    // >
    Comm_GetLastLog('@', -1),                    // @
    Comm_ResetMaintenance('|', -1),              // |
    Comm_SetClock('(', -1),                      // (
    Comm_SendSerialNumber(')', -1),                           // )
    Comm_ReceiveSerialNumber('/', -1),
    Comm_StartSupportSession('{', -1),           // {
    Comm_EndSupportSession('}', -1),             // }
    ;

    // mapping between ascii value and enum value
    private static final Map<Byte, E_LINK_COMMAND> map = new HashMap<Byte, E_LINK_COMMAND>();
    static {
        // This runs only after every constant is built, so the constructor must not touch map,
        // which is still null at that point.
        for (E_LINK_COMMAND enumVal : E_LINK_COMMAND.values()) {
            map.put(enumVal.asByte(), enumVal);
        }
    }

    private final byte asByte;
    private final int answerSize;

    public byte asByte() {
        return asByte;
    }

    public int getAnswerSize() {
        return answerSize;
    }

    /**
     * This overloads the built-in valueOf(String) and returns null for any byte no constant uses.
     */
    public static E_LINK_COMMAND valueOf(byte asByteValue) {
        return map.get(asByteValue);
    }

    E_LINK_COMMAND(char asChar, int answerSize) {
        // Every char used is ASCII, so the cast keeps its value; for example '\r' becomes 13.
        this.asByte = (byte) asChar;
        this.answerSize = answerSize;
    }
}
