/*
 * Holds a $PRDID sentence as exactly three text fields, pitch, roll and yaw, with the count
 * checked once at construction. Getters parse the stored text on each call, and the has methods
 * only test whether a field is non-empty. Setters range-check a float before writing its
 * Float.toString text back into the shared dataparts array. makeEmpty builds an instance with all
 * three fields empty, ready to be filled through the setters.
 */
package nl.zendefen.core.nmea.messages;

import java.util.Arrays;

/***
 * Encapsulates an NMEA PRDID message which carries pitch, roll and yaw
 * data, for instance for correction of the data of third-party appliances
 * such as bathymetry sensors or LiDAR.
 */
public class PRDIDMessage extends NMEAMessage {

    /***
     * The required number of datapart fields in a valid NMEA PRDID sentence.
     */
    public static final int DATAPARTS_COUNT = 3;
    /***
     * Index of the field containing the Pitch value in NMEA PRDID sentences.
     */
    public static final int FIELDOFFSET_PITCH = 0;
    /***
     * Index of the field containing the Roll value in NMEA PRDID sentences.
     */
    public static final int FIELDOFFSET_ROLL = 1;
    /***
     * Index of the field containing the Yaw value in NMEA PRDID sentences.
     */
    public static final int FIELDOFFSET_YAW = 2;

    /***
     * The name of the NMEA sentence.
     */
    public static final String SENTENCE = "PRDID";

    /***
     * Constructor taking the last part of the message without the $ and excluding the checksum.
     * @param newDataParts NMEA data parts between comma delimiters, excluding message header and checksum.
     */
    public PRDIDMessage(String[] newDataParts) {
        // The superclass runs first, so a null array or a null element fails there before the
        // count check; the talker is always empty.
        super("", SENTENCE, newDataParts);
        // The count is enforced only here; the setters write in place and never change the array
        // length.
        if (newDataParts.length != DATAPARTS_COUNT) {
            throw new IllegalArgumentException("PRDID sentences must always consist of exactly three dataparts!");
        }
    }

    public static PRDIDMessage makeEmpty() {
        // Uses empty strings rather than nulls because the superclass rejects null elements;
        // hasPitch, hasRoll and hasYaw all report false until a setter runs.
        String[] parts = new String[DATAPARTS_COUNT];
        Arrays.fill(parts, "");
        return new PRDIDMessage(parts);
    }

    /***
     * Checks if the message has a pitch value in its data.
     * This is generally better than checking the value itself.
     * 
     * @return True if the message contains pitch data, false otherwise.
     */
    public boolean hasPitch() {
        // getPitch on an empty field throws NumberFormatException, so this check belongs before
        // reading the value.
        return getHasField(FIELDOFFSET_PITCH);
    }

    /***
     * Gets the pitch value of the PRDID sentence, in degrees.
     * @return A floating point value indicating pitch in degrees.
     */
    public float getPitch() {
        return Float.parseFloat(dataparts[FIELDOFFSET_PITCH]);
    }

    /***
     * Sets the pitch value of the PRDID sentence. The value must be
     * within -90.0 to 90.0 degrees.
     * @param newPitch New pitch value, in degrees.
     */
    public void setPitch(float newPitch) {
        // Both bounds are inclusive: -90 and 90 are accepted, while 90.5 throws.
        if (newPitch < -90f || newPitch > 90f) {
            throw new IllegalArgumentException("Pitch out of range (-90,90)!");
        }
        // Float.toString may use exponent form, so 0.0001f is stored as "1.0E-4".
        dataparts[FIELDOFFSET_PITCH] = Float.toString(newPitch);
    }

    /***
     * Checks if the message has a roll value in its data.
     * This is generally better than checking the value itself.
     * 
     * @return True if the message contains roll data, false otherwise.
     */
    public boolean hasRoll() {
        return getHasField(FIELDOFFSET_ROLL);
    }

    /***
     * Gets the roll value of the PRDID sentence, in degrees.
     * @return A floating point value indicating roll in degrees.
     */
    public float getRoll() {
        return Float.parseFloat(dataparts[FIELDOFFSET_ROLL]);
    }

    /***
     * Sets the roll value of the PRDID sentence. The value must be
     * within -90.0 to 90.0 degrees.
     * @param newRoll New roll value, in degrees.
     */
    public void setRoll(float newRoll) {
        // Uses the same inclusive -90 to 90 bounds as pitch.
        if (newRoll < -90f || newRoll > 90f) {
            throw new IllegalArgumentException("Roll out of range (-90,90)!");
        }
        dataparts[FIELDOFFSET_ROLL] = Float.toString(newRoll);
    }

    /***
     * Checks if the message has a yaw or heading value in its data.
     * This is generally better than checking the value itself.
     * 
     * @return True if the message contains yaw data, false otherwise.
     */
    public boolean hasYaw() {
        return getHasField(FIELDOFFSET_YAW);
    }

    /***
     * Gets the yaw (or heading) value of the PRDID message, indicating
     * the angle between true north and the ship's bow.
     * 
     * @return Yaw value in degrees.
     */
    public float getYaw() {
        return Float.parseFloat(dataparts[FIELDOFFSET_YAW]);
    }

    /***
     * Sets the yaw (or heading) value of the PRDID message, indicating
     * the angle between true north and the ship's bow. This value must
     * always be in the [0,360) interval.
     * @param yaw New yaw value, in degrees.
     */
    public void setYaw(float yaw) {
        // The range is half-open: 0 is accepted and 360 throws, so a full turn must be given as 0.
        if (yaw < 0 || yaw >= 360) {
            throw new IllegalArgumentException("Yaw out of range (0.0,359.99)!");
        }
        dataparts[FIELDOFFSET_YAW] = Float.toString(yaw);
    }
}
