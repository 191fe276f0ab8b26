/*
 * Holds one decoded log entry from the link: a numeric event code, a raw payload and a day value.
 * It renders the entry as one semicolon-separated CSV row. The constructor turns the code into an
 * E_LOG_TYPE through fromShort, and toCSVString uses that type to choose how to read the payload,
 * with the two helper enums decoding motor and preset-change codes. Each row has three fields: the
 * type text, a detail field that some types leave empty, and the day.
 */
package ca.renbevik.adapt.Comm;

import ca.renbevik.adapt.Tools;

/**
 * Levio link logging packet class
 */

public class LinkLog {

    /**
     * Null when the code given to the constructor is outside 0 to 13, since fromShort has no match
     * for it.
     */
    private final E_LOG_TYPE m_LogType;
    /**
     * The array is stored as passed in; its layout depends on the log type and is only read in
     * toCSVString.
     */
    private final byte[] mData;
    private final int m_Day;

    public LinkLog(short LogType, byte[] data, int Day) {
        m_LogType = E_LOG_TYPE.fromShort(LogType);
        mData = data;
        m_Day = Day;
    }

    public E_LOG_TYPE getLogType() {
        return m_LogType;
    }

    public byte[] getData() {
        return mData;
    }

    public int getDay() {
        return m_Day;
    }

    /**
     * Builds "TYPE;detail;day" using the type's display text rather than its enum name; for
     * example, a POWER_LOSS entry on day 12 gives "POWER LOSS;;12".
     */
    public String toCSVString() {
        StringBuilder stringBuilder = new StringBuilder();
        switch (m_LogType) {
            // These event-only types read no payload, so the detail field stays empty between the
            // two separators.
            case EMPTY_LOG:
            case POWER_LOSS:
            case MANUAL_MODE:
            case AUTOMATIC_MODE:
            case FORKS_BLOCKED:
            case DELETE_NEXT:
            case ZERO:
            case MAINTENANCE_RESET:
                stringBuilder.append(m_LogType.toString())
                        .append(";")
                        .append(";")
                        .append(m_Day);
                break;
            case PRESET_MODIFIED: {
                // The first two payload bytes hold the change-action code. Codes other than 1 to 3
                // leave modifiedAction null, and the detail then reads the literal text null,
                // because StringBuilder appends a null String that way.
                int type = Tools.getShortFromByteString(mData, 0, 2);
                E_PRESET_MODIFIED_ACTION modifiedAction = E_PRESET_MODIFIED_ACTION.fromShort((short) type);
                stringBuilder.append(m_LogType.toString())
                        .append(";")
                        .append(modifiedAction != null ? modifiedAction.toString() : null)
                        .append(";")
                        .append(m_Day);
                break;
            }
            case PRESET_LOADED:
            case PRESET_SAVED:
                // The whole payload is turned into text by Tools.getStringFromBytes and used as
                // the detail field.
                stringBuilder.append(m_LogType.toString())
                        .append(";")
                        .append(Tools.getStringFromBytes(mData))
                        .append(";")
                        .append(m_Day);
                break;
            case ERROR_ENCODER:
            case PIVOT_OBSTRUCTION:
            case MOTOR_OVERLOAD: {
                // Motor events need at least 15 payload bytes: the motor code in 0-1, a direction
                // letter in 2, a character and a 2-byte PWM value in 3-5, a character and a 4-byte
                // speed value in 6-10, the station in 11-12 and the current in 13-14.
                E_MOTOR_TYPES motor = E_MOTOR_TYPES.fromShort(Tools.getShortFromByteString(mData, 0, 2));
                StringBuilder data = new StringBuilder()
                        .append(motor.toString())
                        .append(",");
                char direction = (char) mData[2];
                // A direction other than I, O or A appends nothing, which leaves an empty slot
                // such as "TILT,,PWM:...".
                switch (direction) {
                    case 'I':
                        data.append("In");
                        break;
                    case 'O':
                        data.append("Out");
                        break;
                    case 'A':
                        data.append("Adjustment");
                        break;
                }
                // The single characters at offsets 3 and 6 are written directly in front of the
                // number read after each of them, with no separator.
                data.append(",PWM:")
                        .append((char) mData[3])
                        .append(Tools.getShortFromByteString(mData, 4, 2))
                        .append(",SPEED:")
                        .append((char) mData[6])
                        .append(Tools.getIntFromByteString(mData, 7, 4))
                        .append(",STATION:")
                        .append(Tools.getShortFromByteString(mData, 11, 2))
                        .append(",CURRENT:")
                        .append(Tools.getShortFromByteString(mData, 13, 2));
                stringBuilder.append(m_LogType.toString())
                        .append(";")
                        .append(data.toString())
                        .append(";")
                        .append(m_Day);
                break;

            }
        }
        return stringBuilder.toString();
    }

    /**
     * toString returns the display text, so that text is what appears in CSV rows. fromShort does
     * not read intValue, so intValue must be kept equal to the switch cases by hand.
     */
    public enum E_LOG_TYPE {
        EMPTY_LOG("EMPTY LOG", 0),
        PRESET_LOADED("PRESET LOADED", 1),
        PRESET_MODIFIED("PRESET MODIFIED", 2),
        POWER_LOSS("POWER LOSS", 3),
        MANUAL_MODE("ENTERED MANUAL MODE", 4),
        AUTOMATIC_MODE("ENTERED AUTOMATIC MODE", 5),
        FORKS_BLOCKED("FORKS BLOCKED", 6),
        MOTOR_OVERLOAD("MOTOR OVERLOAD", 7),
        PIVOT_OBSTRUCTION("PIVOT OBSTRUCTION", 8),
        DELETE_NEXT("DELETE NEXT PRESSED", 9),
        PRESET_SAVED("PRESET SAVED", 10),
        ERROR_ENCODER("ERROR ENCODER", 11),
        ZERO("ZERO", 12),
        MAINTENANCE_RESET("MAINTENANCE RESET", 13);

        public final String stringValue;
        public final int intValue;

        E_LOG_TYPE(String stringValue, int intValue) {
            this.stringValue = stringValue;
            this.intValue = intValue;
        }

        /**
         * Maps a stored code to its type and returns null for any value outside 0 to 13.
         */
        public static E_LOG_TYPE fromShort(short value) {
            switch (value) {
                case 0:
                    return EMPTY_LOG;
                case 1:
                    return PRESET_LOADED;
                case 2:
                    return PRESET_MODIFIED;
                case 3:
                    return POWER_LOSS;
                case 4:
                    return MANUAL_MODE;
                case 5:
                    return AUTOMATIC_MODE;
                case 6:
                    return FORKS_BLOCKED;
                case 7:
                    return MOTOR_OVERLOAD;
                case 8:
                    return PIVOT_OBSTRUCTION;
                case 9:
                    return DELETE_NEXT;
                case 10:
                    return PRESET_SAVED;
                case 11:
                    return ERROR_ENCODER;
                case 12:
                    return ZERO;
                case 13:
                    return MAINTENANCE_RESET;
                default:
                    return null;
            }
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * Motor codes start at 1; fromShort returns null for 0 and for anything above 3.
     */
    public enum E_MOTOR_TYPES {
        TRAVEL("TRAVEL", 1),
        TILT("TILT", 2),
        PIVOT("PIVOT", 3);

        public final String stringValue;
        public final int intValue;

        E_MOTOR_TYPES(String stringValue, int intValue) {
            this.stringValue = stringValue;
            this.intValue = intValue;
        }

        public static E_MOTOR_TYPES fromShort(short value) {
            switch (value) {
                case 1:
                    return TRAVEL;
                case 2:
                    return TILT;
                case 3:
                    return PIVOT;
                default:
                    return null;
            }
        }

        @Override
        public String toString() {
            return stringValue;
        }

    }

    /**
     * The sub-action of a PRESET_MODIFIED entry, read from the first two payload bytes.
     */
    public enum E_PRESET_MODIFIED_ACTION {
        POSITION_DELETED("POSITION DELETED", 1),
        POSITION_MODIFIED("POSITION MODIFIED", 2),
        POSITION_ADDED("POSITION ADDED", 3);

        public final String stringValue;
        public final int intValue;

        E_PRESET_MODIFIED_ACTION(String stringValue, int intValue) {
            this.stringValue = stringValue;
            this.intValue = intValue;
        }

        public static E_PRESET_MODIFIED_ACTION fromShort(short value) {
            switch (value) {
                case 1:
                    return POSITION_DELETED;
                case 2:
                    return POSITION_MODIFIED;
                case 3:
                    return POSITION_ADDED;
                default:
                    return null;
            }
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }
}
