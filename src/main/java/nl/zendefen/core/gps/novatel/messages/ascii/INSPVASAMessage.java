/*
 * Wraps a NovatelAbbreviatedASCIIMessage after checking that it is an INSPVASA sentence with
 * twelve fields. It then reads GNSS time, position, north/east/up velocity, attitude and INS
 * status from it. Numeric getters parse the text on every call, to double or to long for the week,
 * and nothing is cached. A malformed field therefore throws NumberFormatException only from its
 * own getter.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.enums.InertialSolutionStatus;

/**
 * The INSPVASA messages holds an Inertial solution (position, velocity,
 * attitude) in ASCII as sent by a NovAtel receiver.
 */
public class INSPVASAMessage extends NovatelAbbreviatedASCIIMessage {
	/**
	 * Zero-based getField indices. Index 0 is the week, so this layout starts with time, whereas
	 * INSPVAXMessage starts with the INS status.
	 */
	public static final int FIELDOFFSET_WEEK = 0;
	public static final int FIELDOFFSET_SECONDS_OF_WEEK = 1;
	public static final int FIELDOFFSET_LATITUDE = 2;
	public static final int FIELDOFFSET_LONGITUDE = 3;
	public static final int FIELDOFFSET_HEIGHT = 4;
	public static final int FIELDOFFSET_VELOCITY_NORTH = 5;
	public static final int FIELDOFFSET_VELOCITY_EAST = 6;
	public static final int FIELDOFFSET_VELOCITY_UP = 7;
	public static final int FIELDOFFSET_ROLL_DEG = 8;
	public static final int FIELDOFFSET_PITCH_DEG = 9;
	public static final int FIELDOFFSET_AZIMUTH_DEG = 10;
	public static final int FIELDOFFSET_INS_STATUS = 11;

	public static final int FIELDCOUNT = 12;
	/**
	 * Compared with equals, so the match is case-sensitive.
	 */
	public static final String SENTENCE = "INSPVASA";

	/**
	 * Wrap an INSPVASAMessage round an existing
	 * NovatelAbbreviatedASCIIMessage.
	 * 
	 * @param message the NovatelAbbreviatedASCIIMessage must have
	 *                {@link NovatelASCIIMessage#getSentence()} equal to "INSPVASA".
	 */
	public INSPVASAMessage(NovatelAbbreviatedASCIIMessage message) {
		super(message);
		// This uses getSentence of the wrapped result after super. A message of another type is
		// rejected before the field count is looked at.
		if (!getSentence().equals(SENTENCE))
			throw new IllegalArgumentException("This NovAtel abbreviated ASCII message is not an " + SENTENCE + " message!");
		// Exactly 12 fields are required, one for each offset 0 to 11.
		if (getFieldCount() != FIELDCOUNT)
			throw new IllegalArgumentException("NovAtel " + SENTENCE + " messages must count " + FIELDCOUNT + " fields");
	}

	/**
	 * @return the GNSS week when the corresponding vertical INS solution was
	 *         calculated
	 */
	public long getGNSSWeek() {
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
	 * @return the INS vertical solution latitude component, based on the default
	 *         datum of the INSPVASA message. Refer to the DATUM command.
	 */
	public double getLatitudeDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_LATITUDE));
	}

	/**
	 * @return the INS vertical solution longitude component, based on the default
	 *         datum of the INSPVASA message. Refer to the DATUM command.
	 */
	public double getLongitudeDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_LONGITUDE));
	}

	/**
	 * @return the INS vertical solution height above ellipsoid component that is
	 *         based on the default datum of the INSPVASA message. Refer to the DATUM
	 *         command.
	 */
	public double getHeightMeters() {
		return Double.parseDouble(getField(FIELDOFFSET_HEIGHT));
	}

	/**
	 * @return the INS vertical north velocity component
	 */
	public double getNorthVelocityMPS() {
		// The velocity components are returned exactly as parsed, with no unit conversion or frame
		// rotation.
		return Double.parseDouble(getField(FIELDOFFSET_VELOCITY_NORTH));
	}

	/**
	 * @return the INS vertical east velocity component
	 */
	public double getEastVelocityMPS() {
		return Double.parseDouble(getField(FIELDOFFSET_VELOCITY_EAST));
	}

	/**
	 * @return the INS vertical up velocity component
	 */
	public double getUpVelocityMPS() {
		return Double.parseDouble(getField(FIELDOFFSET_VELOCITY_UP));
	}

	/**
	 * @return the roll component of the INS vertical solution with respect to the
	 *         navigation frame
	 */
	public double getRollDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_ROLL_DEG));
	}

	/**
	 * @return the pitch component of the INS vertical solution with respect to the
	 *         navigation frame
	 */
	public double getPitchDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_PITCH_DEG));
	}

	/**
	 * @return the azimuth component of the INS vertical solution with respect to
	 *         the navigation frame
	 */
	public double getAzimuthDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_AZIMUTH_DEG));
	}

	/**
	 * @return an {@link InertialSolutionStatus} object
	 */
	public InertialSolutionStatus getSolutionStatus() {
		// Although named getSolutionStatus, it returns InertialSolutionStatus built by fromAscii,
		// not the SolutionStatus type BESTPOSAMessage returns.
		return InertialSolutionStatus.fromAscii(getField(FIELDOFFSET_INS_STATUS));
	}
}
