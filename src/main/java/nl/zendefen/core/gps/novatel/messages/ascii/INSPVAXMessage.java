/*
 * Checks that a generic NovAtel ASCII message is an INSPVAXA sentence with 23 fields. It reads INS
 * status, position type, position, undulation, velocity and attitude from the first twelve of
 * those fields. As in the other wrappers, each getter fetches its field by a zero-based offset and
 * parses it on every call. Malformed text therefore fails at call time, not during construction.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.enums.InertialSolutionStatus;
import nl.zendefen.core.gps.novatel.enums.PositionVelocityType;

/**
 * The INSPVAXMessage object represents an INSPVAX message sent by a NovAtel
 * receiver.
 */
public class INSPVAXMessage extends NovatelASCIIMessage {
	/**
	 * The sentence text carries the trailing A while the class name does not. The constructor
	 * compares against this exact text, case-sensitively.
	 */
	public static final String SENTENCE = "INSPVAXA";

	/**
	 * Status comes first and position type second, then latitude, longitude, height and
	 * undulation, mirroring the order BESTPOSA uses for its first six fields.
	 */
	public static final int FIELDOFFSET_INS_STATUS = 0;
	public static final int FIELDOFFSET_POSITION_TYPE = 1;
	public static final int FIELDOFFSET_LATITUDE = 2;
	public static final int FIELDOFFSET_LONGITUDE = 3;
	public static final int FIELDOFFSET_HEIGHT_MSL = 4;
	public static final int FIELDOFFSET_UNDULATION = 5;
	public static final int FIELDOFFSET_VELOCITY_NORTH = 6;
	public static final int FIELDOFFSET_VELOCITY_EAST = 7;
	public static final int FIELDOFFSET_VELOCITY_UP = 8;
	public static final int FIELDOFFSET_ROLL_DEG = 9;
	public static final int FIELDOFFSET_PITCH_DEG = 10;
	public static final int FIELDOFFSET_AZIMUTH_DEG = 11;
	// The fields following the azimuth are not exposed individually here
	public static final int FIELDOFFSET_AGE_SEC = 22;

	/**
	 * The constructor requires exactly this many fields. The offsets 0 to 11 above cover only the
	 * leading part.
	 */
	public static final int FIELDCOUNT = 23;

	/**
	 * Construct a new INSPVAX Message from an existing NovatelASCIIMessage. The
	 * NovatelASCIIMessage MUST be an INSPVAX message (i.e.,
	 * {@link NovatelASCIIMessage#getSentence()} must return INSPVAXA).
	 * 
	 * @param toclone The NovatelASCIIMessage. Will be copied only by reference.
	 */
	public INSPVAXMessage(NovatelASCIIMessage toclone) {
		super(toclone);
		// A wrong sentence is rejected before the count check, so the two error messages never
		// mix.
		if (!getSentence().equals(SENTENCE))
			throw new IllegalArgumentException("This NovAtel message is not a INSPVAX message!");
		if (getFieldCount() != FIELDCOUNT)
			throw new IllegalArgumentException("NovAtel INSPVAX messages must count " + FIELDCOUNT + " fields");
	}

	/**
	 * The detailed INS status. Note that the most valuable states are: 3 –
	 * SOLUTION_GOOD 6 – SOLUTION_FREE
	 * 
	 * All other solution states indicate that the INS is not aligned properly or
	 * the accuracies are unknown. Note that the solution position may be acquired
	 * from GPS or estimated based on inertial measurements alone.
	 * 
	 * @return the {@link InertialSolutionStatus}
	 */
	public InertialSolutionStatus getSolutionStatus() {
		// The raw field text is passed to InertialSolutionStatus.fromAscii unchanged.
		return InertialSolutionStatus.fromAscii(getField(FIELDOFFSET_INS_STATUS));
	}

	/**
	 * The position type indicates whether or not the Kalman filter has converged.
	 * If the INS is not in INS_SOLUTION_GOOD state, users can determine the
	 * quality of INS alignment by looking at this value.
	 * 
	 * @return the {@link PositionVelocityType} for this message
	 */
	public PositionVelocityType getPositionType() {
		return PositionVelocityType.fromAscii(getField(FIELDOFFSET_POSITION_TYPE));
	}

	/**
	 * Latitude, based on the default datum of the INSPVAXA message. Refer to the
	 * DATUM command.
	 * 
	 * @return the latitude in decimal degree representation
	 */
	public double getLatitudeDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_LATITUDE));
	}

	/**
	 * Longitude, based on the default datum of the INSPVAXA message. Refer to the
	 * DATUM command.
	 * 
	 * @return the longitude in decimal degree representation
	 */
	public double getLongitudeDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_LONGITUDE));
	}

	/**
	 * Height above mean sea level, based on the default datum of the INSPVAXA
	 * message. Refer to the DATUM command.
	 * 
	 * @return the height in metres above mean sea level
	 */
	public double getHeightMSLMeters() {
		return Double.parseDouble(getField(FIELDOFFSET_HEIGHT_MSL));
	}

	/**
	 * Refer to the description of the undulation field of the BESTPOS message.
	 * 
	 * @return the undulation in metres
	 */
	public double getUndulationMeters() {
		// Returned as double, whereas BESTPOSAMessage.getUndulation parses the same kind of field
		// as float.
		return Double.parseDouble(getField(FIELDOFFSET_UNDULATION));
	}

	/**
	 * Velocity, North component, based on the default datum of the INSPVAXA
	 * message. Refer to the DATUM command.
	 * 
	 * @return the North velocity in metres per second
	 */
	public double getNorthVelocityMPS() {
		return Double.parseDouble(getField(FIELDOFFSET_VELOCITY_NORTH));
	}

	/**
	 * Velocity, East component, based on the default datum of the INSPVAXA message.
	 * Refer to the DATUM command.
	 * 
	 * @return the East velocity in metres per second
	 */
	public double getEastVelocityMPS() {
		return Double.parseDouble(getField(FIELDOFFSET_VELOCITY_EAST));
	}

	/**
	 * Velocity, Up component, based on the default datum of the INSPVAXA message.
	 * Refer to the DATUM command.
	 * 
	 * @return the Up velocity in metres per second
	 */
	public double getUpVelocityMPS() {
		return Double.parseDouble(getField(FIELDOFFSET_VELOCITY_UP));
	}

	/**
	 * Roll component of INS solution.
	 * 
	 * @return the roll component in degrees
	 */
	public double getRollDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_ROLL_DEG));
	}

	/**
	 * Pitch component of INS solution.
	 * 
	 * @return the pitch component in degrees
	 */
	public double getPitchDegrees() {
		return Double.parseDouble(getField(FIELDOFFSET_PITCH_DEG));
	}

	/**
	 * Azimuth component of INS solution (with respect to True North, 0 to 360
	 * degrees).
	 * 
	 * @return the azimuth component in degrees
	 */
	public double getAzimuthDegrees() {
		// The value is not normalised into a range; whatever the field holds is returned as
		// parsed.
		return Double.parseDouble(getField(FIELDOFFSET_AZIMUTH_DEG));
	}

	/**
	 * @return the age of the corresponding GPS solution, in seconds. Needs
	 *         verification
	 */
	public int getAgeSeconds() {
		return Integer.parseInt(getField(FIELDOFFSET_AGE_SEC));
	}
}
