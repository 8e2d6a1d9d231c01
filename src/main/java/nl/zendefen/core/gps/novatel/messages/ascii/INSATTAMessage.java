/*
 * Checks that a generic NovAtel ASCII message is an INSATTA sentence with exactly six fields, then
 * reads GNSS time, the roll, pitch and azimuth angles and the inertial status from it on demand.
 * Each getter parses its field anew. The has-methods let a caller test the three angle fields
 * before the matching getter parses them.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.enums.InertialSolutionStatus;

/**
 * The INSATTA message represents the attitude of an INSUpdate message, with
 * respect to True North.
 */
public class INSATTAMessage extends NovatelASCIIMessage {
	/**
	 * Matched with equals, so unlike BESTPOSAMessage the sentence comparison is case-sensitive.
	 */
	public static final String SENTENCE = "INSATTA";

	public static final int FIELDOFFSET_WEEK = 0;
	public static final int FIELDOFFSET_SECONDS_OF_WEEK = 1;
	public static final int FIELDOFFSET_ROLL = 2;
	public static final int FIELDOFFSET_PITCH = 3;
	public static final int FIELDOFFSET_AZIMUTH = 4;
	public static final int FIELDOFFSET_STATUS = 5;

	public static final int FIELDCOUNT = 6;

	/**
	 * Construct a new INSATTA Message from an existing NovatelASCIIMessage. The
	 * NovatelASCIIMessage MUST be an INSATTA message (i.e.,
	 * {@link NovatelASCIIMessage#getSentence()} must return INSATTA).
	 * 
	 * @param asciimsg The NovatelASCIIMessage. Will be copied only by reference.
	 */
	public INSATTAMessage(NovatelASCIIMessage asciimsg) {
		super(asciimsg);
		// Both checks throw IllegalArgumentException, not the parsing exceptions BESTPOSAMessage
		// uses, so callers handling several message types must catch both kinds. The sentence is
		// tested first, so a foreign message never reaches the count check.
		if (!asciimsg.getSentence().equals(SENTENCE))
			throw new IllegalArgumentException("This message is not a " + SENTENCE + " message!");
		// Exactly six fields are required; the status at offset 5 is the last one.
		if (getFieldCount() != FIELDCOUNT)
			throw new IllegalArgumentException("INSATTA messages must consist of six parts!");
	}

	/**
	 * @return the GNSS week when the corresponding vertical INS solution was
	 *         calculated
	 */
	public long getGNSSWeek() {
		// The week is parsed as long, so a decimal value such as "2200.0" throws
		// NumberFormatException instead of being truncated.
		return Long.parseLong(getField(FIELDOFFSET_WEEK));
	}

	/**
	 * @return the GNSS week specific seconds at which the corresponding vertical
	 *         INS solution was calculated
	 */
	public double getSecondsOfWeek() {
		return Double.parseDouble(getField(FIELDOFFSET_SECONDS_OF_WEEK));
	}

	/**
	 * @return boolean indicating if the message contains Roll information. If the
	 *         IMU configuration does not include this information, then this field
	 *         will be an empty field (and getRoll() will raise a
	 *         NumberFormatException)
	 */
	public boolean hasRoll() {
		return hasField(FIELDOFFSET_ROLL);
	}

	/**
	 * @return the roll component (in degrees) of the INSUpdate relative to True
	 *         North.
	 */
	public double getRoll() {
		// Nothing here consults hasRoll. The parse runs unconditionally, so the guard is the
		// caller's responsibility; the same holds for pitch and azimuth.
		return Double.parseDouble(getField(FIELDOFFSET_ROLL));
	}

	/**
	 * @return boolean indicating if the message contains Pitch information. If the
	 *         IMU configuration does not include this information, then this field
	 *         will be an empty field (and getPitch() will raise a
	 *         NumberFormatException)
	 */
	public boolean hasPitch() {
		return hasField(FIELDOFFSET_PITCH);
	}

	/**
	 * @return the pitch component (in degrees) of the INSUpdate relative to True
	 *         North.
	 */
	public double getPitch() {
		return Double.parseDouble(getField(FIELDOFFSET_PITCH));
	}

	/**
	 * @return boolean indicating if the message contains Azimuth information. If
	 *         the IMU configuration does not include this information, then this
	 *         field will be an empty field (and getAzimuth() will raise a
	 *         NumberFormatException)
	 */
	public boolean hasAzimuth() {
		return hasField(FIELDOFFSET_AZIMUTH);
	}

	/**
	 * @return the Azimuth (Heading) component (in degrees) of the INSUpdate
	 *         relative to True North.
	 */
	public double getAzimuth() {
		return Double.parseDouble(getField(FIELDOFFSET_AZIMUTH));
	}

	/**
	 * Retrieve an {@link InertialSolutionStatus} object built upon the contents of
	 * the FIELDOFFSET_STATUS field in the message.
	 */
	public InertialSolutionStatus getInertialSolutionStatus() {
		return InertialSolutionStatus.fromAscii(getField(FIELDOFFSET_STATUS));
	}

}
