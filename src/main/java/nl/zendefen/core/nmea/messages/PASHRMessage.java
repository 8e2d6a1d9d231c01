/*
 * Reads the fields of a $PASHR attitude sentence by fixed index from the inherited dataparts array
 * and parses each value from text on every call; nothing is cached. The FIELDOFFSET constants fix
 * the field positions, and the two nested enums turn the numeric quality and status fields into
 * named flags. The constructor checks no field count, so on a short sentence a getter for a
 * missing index throws ArrayIndexOutOfBoundsException. An empty field makes the numeric getters
 * throw NumberFormatException.
 */
package nl.zendefen.core.nmea.messages;

/***
 * Encapsulates the message sentence $PASHR.
 */
public class PASHRMessage extends NMEAMessage {

    /***
     * Gets the NMEA-formatted UTC time of the update.
     * The value is formatted as HHMMSS.SSS where the first two digits are
     * hours in UTC time, two more digits for minutes and the remainder
     * are the seconds including their fraction.
     * 
     * @return The raw time field of the message.
     */
    public String getUTCTimeString() {
        // Returns the raw text without parsing it, so the result may be empty;
        // getTimeOfDayMicroseconds does the parsing.
        return dataparts[FIELDOFFSET_TIME];
    }

    public float getHeading() {
        return Float.parseFloat(dataparts[FIELDOFFSET_HEADING]);
    }

    public boolean getHeadingIsTrue() {
        // Letter case is ignored, so "T" and "t" both give true; any other value, including an
        // empty field, gives false.
        return dataparts[FIELDOFFSET_TRUE_HEADING].equalsIgnoreCase("T");
    }

    public float getRollDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ROLL]);
    }

    public float getPitchDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_PITCH]);
    }

    public float getRollAccuracyDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ACCURACY_ROLL]);
    }

    public float getPitchAccuracyDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ACCURACY_PITCH]);
    }

    public float getHeadingAccuracyDegrees() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ACCURACY_HEADING]);
    }

    /***
     * Gets the GPS update quality flag.
     * @return Flag indicating the GPS update quality.
     */
    public GPSUpdateQualityFlag getGPSUpdateQualityFlag() {
        // The field is parsed as a byte and then looked up; a number with no matching constant,
        // such as 3, throws IllegalArgumentException.
        return GPSUpdateQualityFlag.fromByte(Byte.parseByte(dataparts[FIELDOFFSET_GPS_UPDATE_QUALITY]));
    }

    /***
     * Gets the INS status flag.
     * @return Flag indicating the INS status of the update.
     */
    public INSStatusFlag getINSStatusFlag() {
        // Uses the same two-step lookup as the quality flag, and only 0 and 1 are recognised.
        return INSStatusFlag.fromByte(Byte.parseByte(dataparts[FIELDOFFSET_INS_STATUS]));
    }

    /***
     * Gets the time of day of the timestamped update.
     * @return High-precision timestamp of the update, expressed in microseconds since UTC midnight.
     */
    public long getTimeOfDayMicroseconds() {
        String timestamp = dataparts[FIELDOFFSET_TIME];
        // Needs at least five characters in HHMMSS form: the first two digits are hours and the
        // next two are minutes.
        byte hrs = Byte.parseByte(timestamp.substring(0, 2));
        byte mins = Byte.parseByte(timestamp.substring(2, 4));
        float secs = Float.parseFloat(timestamp.substring(4));
        // hrs * 3600 is evaluated as int and then widened, which stays well within int range for
        // two-digit hours. For "123456.789" this gives 12*3600 + 34*60 + 56 = 45296 seconds.
        long seconds = hrs * 3600 + mins * 60 + (long)secs;
        // The fraction comes from the float, so it carries float rounding. For 56.789 it is about
        // 789000 microseconds, making the result about 45296789000.
        long fraction = (long)((secs - (int)secs) * 1000000.0);
        return seconds * 1000000 + fraction;
    }

    public enum GPSUpdateQualityFlag {
        NoPosition((byte) 0),
        AllNonRTKFixedInt((byte) 1),
        RTKFixedInt((byte) 2);

        public final byte value;

        GPSUpdateQualityFlag(byte value) {
            this.value = value;
        }

        /**
         * A linear scan over values() that matches the stored byte, not the ordinal.
         */
        public static GPSUpdateQualityFlag fromByte(byte value) {
            for (GPSUpdateQualityFlag flag : values()) {
                if (flag.value == value) {
                    return flag;
                }
            }
            throw new IllegalArgumentException("Bad GPSUpdateQualityFlag numeric value!");
        }
    }

    public enum INSStatusFlag {
        ALLSPANPreAligned((byte) 0),
        ALLSPANPostAligned((byte) 1);

        public final byte value;

        INSStatusFlag(byte value) {
            this.value = value;
        }

        public static INSStatusFlag fromByte(byte value) {
            for (INSStatusFlag flag : values()) {
                if (flag.value == value) {
                    return flag;
                }
            }
            throw new IllegalArgumentException("Bad INSStatusFlag numeric value!");
        }
    }

    /***
     * Index of the field containing the UTC value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_TIME = 0;
    /***
     * Index of the field containing the Heading value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_HEADING = 1;
    /***
     * Index of the field containing the T indicator for heading in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_TRUE_HEADING = 2;
    /***
     * Index of the field containing the Roll value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_ROLL = 3;
    /***
     * Index of the field containing the Pitch value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_PITCH = 4;
    /***
     * Index of the field containing the Heave value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_HEAVE = 5;
    /***
     * Index of the field containing the Roll Accuracy value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_ACCURACY_ROLL = 6;
    /***
     * Index of the field containing the Pitch Accuracy value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_ACCURACY_PITCH = 7;
    /***
     * Index of the field containing the Heading Accuracy value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_ACCURACY_HEADING = 8;
    /***
     * Index of the field containing the GPS Update Quality value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_GPS_UPDATE_QUALITY = 9;
    /***
     * Index of the field containing the INS Status value in NMEA PASHR sentences.
     */
    public static final int FIELDOFFSET_INS_STATUS = 10;

    /***
     * The name of the NMEA sentence.
     */
    public static final String SENTENCE = "PASHR";

    /***
     * Constructor taking the last part of the message without the $ and excluding the checksum.
     * @param dataparts NMEA data parts between comma delimiters, excluding message header and checksum.
     */
    public PASHRMessage(String[] dataparts) {
        // Always passes an empty talker and the fixed sentence name, so toString writes the header
        // as "$PASHR".
        super("", SENTENCE, dataparts);
    }

}
