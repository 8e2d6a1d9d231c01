/*
 * Wraps a generic NovAtel ASCII message after checking that it is an INSCALSTATUSA sentence with
 * nine fields, and reads IMU offset calibration values from it. The offset type and source status
 * come back as raw strings. The three offsets and three uncertainties are parsed to float, and the
 * calibration count to long, on each call. isRotationOffset is derived from the offset-type string
 * alone.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

/**
 * The INSCALSTATUSA message stores the IMU calibration status as sent by a
 * NovAtel receiver.
 */
public class INSCALSTATUSAMessage extends NovatelASCIIMessage {
	/**
	 * Compared case-insensitively in the constructor, so mixed-case sentences are accepted.
	 */
	public static final String SENTENCE = "INSCALSTATUSA";

	public static final int FIELDOFFSET_OFFSET_TYPE = 0;
	public static final int FIELDOFFSET_X_OFFSET = 1;
	public static final int FIELDOFFSET_Y_OFFSET = 2;
	public static final int FIELDOFFSET_Z_OFFSET = 3;
	public static final int FIELDOFFSET_X_UNCERTAINTY = 4;
	public static final int FIELDOFFSET_Y_UNCERTAINTY = 5;
	public static final int FIELDOFFSET_Z_UNCERTAINTY = 6;
	public static final int FIELDOFFSET_SOURCE_STATUS = 7;
	/**
	 * The last index is 8, hence FIELDCOUNT is 9.
	 */
	public static final int FIELDOFFSET_CALIBRATION_COUNT = 8;

	public static final int FIELDCOUNT = 9;

	/**
	 * Construct a new INSCALSTATUSA Message from an existing NovatelASCIIMessage.
	 * The NovatelASCIIMessage MUST be an INSCALSTATUSA message (i.e.,
	 * {@link NovatelASCIIMessage#getSentence()} must return INSCALSTATUSA).
	 * 
	 * @param toclone The NovatelASCIIMessage. Will be copied only by reference.
	 */
	public INSCALSTATUSAMessage(NovatelASCIIMessage toclone) {
		super(toclone);
		// The sentence test runs before the count test. Both failures throw
		// IllegalArgumentException with a message naming the expected sentence or field count.
		if (!toclone.getSentence().equalsIgnoreCase(SENTENCE))
			throw new IllegalArgumentException("This message is not an " + SENTENCE + " message!");
		if (getFieldCount() != FIELDCOUNT)
			throw new IllegalArgumentException(SENTENCE + " messages must always consist of " + FIELDCOUNT + " fields!");
	}

	/**
	 * getOffsetType returns one of the following values: NONE - None NONE means no
	 * calibrated or user defined translation or rotational offsets are applied to
	 * any measurements before they are provided to the KF for processing. ALIGN -
	 * User defined rotation offset from vehicle frame to IMU frame
	 * (ALIGNMENTCMD). RBV - User defined lever-arm offset from vehicle frame to IMU
	 * frame. (SETINSTRANSLATION) Note: The INSCALSTATUSA offset is always defined
	 * from primary antenna to IMU. DUAL_ANT - Calibrated lever-arm offset between
	 * GNSS antennas. For known calibrated rotation offset between vehicle and IMU
	 * see the ALIGN type.
	 * 
	 * @return The Offset Type
	 */
	public String getOffsetType() {
		// Returned unchanged with no case normalisation, so comparisons against it must ignore
		// case the way isRotationOffset does.
		return getField(FIELDOFFSET_OFFSET_TYPE);
	}

	/**
	 * @return The X component of the offset or rotation. Note: If using the
	 *         SETINSROTATION command to rotate the lever-arm the IMU orientation is
	 *         reflected in the data output of INSCALSTATUSA but not reflected in
	 *         the other data.
	 */
	public float getXOffset() {
		// The parsed number is returned without unit conversion. Whether it is a translation or a
		// rotation follows only from isRotationOffset.
		return Float.parseFloat(getField(FIELDOFFSET_X_OFFSET));
	}

	/**
	 * @return The Y component of the offset or rotation. Note: If using the
	 *         SETINSROTATION command to rotate the lever-arm the IMU orientation is
	 *         reflected in the data output of INSCALSTATUSA but not reflected in
	 *         the other data.
	 */
	public float getYOffset() {
		return Float.parseFloat(getField(FIELDOFFSET_Y_OFFSET));
	}

	/**
	 * @return The Z component of the offset or rotation. Note: If using the
	 *         SETINSROTATION command to rotate the lever-arm the IMU orientation is
	 *         reflected in the data output of INSCALSTATUSA but not reflected in
	 *         the other data.
	 */
	public float getZOffset() {
		return Float.parseFloat(getField(FIELDOFFSET_Z_OFFSET));
	}

	/**
	 * @return The X uncertainty of the offset or rotation. Always in metres or
	 *         decimal degrees.
	 */
	public float getXUncertainty() {
		return Float.parseFloat(getField(FIELDOFFSET_X_UNCERTAINTY));
	}

	/**
	 * @return The Y uncertainty of the offset or rotation. Always in metres or
	 *         decimal degrees.
	 */
	public float getYUncertainty() {
		return Float.parseFloat(getField(FIELDOFFSET_Y_UNCERTAINTY));
	}

	/**
	 * @return The Z uncertainty of the offset or rotation. Always in metres or
	 *         decimal degrees.
	 */
	public float getZUncertainty() {
		return Float.parseFloat(getField(FIELDOFFSET_Z_UNCERTAINTY));
	}

	/**
	 * 
	 * @return Can be one of the following values:
	 * 
	 * INVALID_SOURCE: Offset has not been set NONE: No offset is being applied. CMD
	 * ONLY: User commanded offset is being used but has had no calibration. ENG
	 * CALIBRATED: Calibrated offset from factory calibration 3D CALIBRATED:
	 * Calibrated offset from receiving a 3D solution OPERATOR CALIBRATED: Offset
	 * set by operator routine/wizard in NovAtel Connect
	 */
	public String getSourceStatus() {
		// Returned as raw text with no mapping to an enum, so callers compare strings themselves.
		return getField(FIELDOFFSET_SOURCE_STATUS);
	}

	/**
	 * @return A calibration count designating the number of system runs over which
	 *         the offset has been calibrated. This field will increment once each
	 *         time the system gets power. Valid only when SourceStatus is 3D
	 *         CALIBRATED. This field is INVALID (equal to 2^32-1) for ENG
	 *         CALIBRATED, CMD ONLY and NONE.
	 */
	public long getCalibrationCount() {
		// Parsed as long because the invalid marker 2^32-1 = 4294967295 exceeds Integer.MAX_VALUE
		// (2147483647) and would make Integer.parseInt throw.
		return Long.parseLong(getField(FIELDOFFSET_CALIBRATION_COUNT));
	}

	/**
	 * @return true if the message contains rotational offsets as opposed to
	 *         translational offsets (only valid offset types: RBV or ALIGN). False
	 *         if the message contains translational offsets (only valid offset
	 *         types: NONE, DUAL_ANT)
	 */
	public boolean isRotationOffset() {
		// True only for "RBV" or "ALIGN" in any letter case. Every other value gives false,
		// including NONE, DUAL_ANT or an empty field. The field is fetched once for each
		// comparison.
		return "RBV".equalsIgnoreCase(getOffsetType()) || "ALIGN".equalsIgnoreCase(getOffsetType());
	}
}
