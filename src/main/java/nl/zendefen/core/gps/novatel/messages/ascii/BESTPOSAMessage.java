/*
 * Wraps a generic NovAtel ASCII message whose sentence is BESTPOSA and exposes its 21 fields as
 * typed position-solution values through the IPositionMessage interface. The constructor only
 * checks the sentence name and the field count. Nothing is parsed or cached at that point, so each
 * getter reads its field through getField with one of the offset constants and converts the text
 * on every call. A malformed number therefore throws NumberFormatException from that one getter,
 * not at construction. The hex bitfield fields go through Hex.decodeHex into bitfield wrappers,
 * and getHumanReadable chains all getters into one text block.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.bitfields.ExtendedSolutionStatus;
import nl.zendefen.core.gps.novatel.bitfields.GPSGLONASSSignalMask;
import nl.zendefen.core.gps.novatel.bitfields.GalileoBeiDouSignalMask;
import nl.zendefen.core.gps.novatel.enums.DatumID;
import nl.zendefen.core.gps.novatel.enums.PositionVelocityType;
import nl.zendefen.core.gps.novatel.enums.SolutionStatus;
import nl.zendefen.core.gps.novatel.messages.interfaces.IPositionMessage;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Hex;

/**
 * The BESTPOSA message represents a position solution calculated by a NovAtel
 * receiver.
 */
public class BESTPOSAMessage extends NovatelASCIIMessage implements IPositionMessage {
	/**
	 * The constructor compares against this case-insensitively, so a sentence reported as
	 * "bestposa" is accepted as well.
	 */
	public static final String SENTENCE = "BESTPOSA";

	/**
	 * These are zero-based indices handed to getField: index 0 is the first field getField
	 * returns, and 20 is the last.
	 */
	public static final int OFFSET_SOLUTION_STATUS = 0;
	public static final int OFFSET_POSITION_TYPE = 1;
	public static final int OFFSET_LATITUDE_DEGREES = 2;
	public static final int OFFSET_LONGITUDE_DEGREES = 3;
	public static final int OFFSET_HEIGHT_MSL = 4;
	public static final int OFFSET_UNDULATION = 5;
	public static final int OFFSET_DATUM_ID = 6;
	public static final int OFFSET_LATITUDE_STDDEV = 7;
	public static final int OFFSET_LONGITUDE_STDDEV = 8;
	public static final int OFFSET_HEIGHT_STDDEV = 9;
	public static final int OFFSET_BASE_STATION_ID = 10;
	public static final int OFFSET_DIFFERENTIAL_AGE_SECONDS = 11;
	public static final int OFFSET_SOLUTION_AGE_SECONDS = 12;
	public static final int OFFSET_SATCOUNT_TRACKED = 13;
	public static final int OFFSET_SATCOUNT_USED = 14;
	public static final int OFFSET_SATCOUNT_LEBSIG = 15;
	public static final int OFFSET_SATCOUNT_MULTIFREQ = 16;
	/**
	 * No getter reads index 17, but the field still takes a slot. That is why the later offsets
	 * start at 18 and FIELDCOUNT is 21.
	 */
	public static final int OFFSET_RESERVED = 17;
	public static final int OFFSET_EXTENDED_SOLUTION_STATUS = 18;
	public static final int OFFSET_GALILEO_BEIDOU_SIGNAL_MASK = 19;
	public static final int OFFSET_GPS_GLONASS_SIGNAL_MASK = 20;

	// Expected number of fields
	public static final int FIELDCOUNT = 21;

	/**
	 * Create a BESTPOSA message based on the supplied generic NovatelASCIIMessage
	 * 
	 * @param toclone The generic NovatelASCIIMessage, which will simply be
	 *                referenced by the new BESTPOSAMessage.
	 * @throws PreambleMismatchException If the supplied generic NovatelASCIIMessage
	 *                                   is not a BESTPOSA message
	 * @throws IncompleteFrameException  If the supplied generic NovatelASCIIMessage
	 *                                   does not contain all expected fields of a
	 *                                   BESTPOSA message
	 */
	public BESTPOSAMessage(NovatelASCIIMessage toclone) throws PreambleMismatchException, IncompleteFrameException {
		// The checks below use getSentence of toclone but getFieldCount of this object, so they
		// rely on the superclass constructor having taken over toclone's fields.
		super(toclone);
		// The sentence check runs before the count check. A message of another type is therefore
		// reported as a preamble mismatch even when its field count is also wrong.
		if (!toclone.getSentence().equalsIgnoreCase(SENTENCE))
			throw new PreambleMismatchException(SENTENCE);
		// Exactly 21 fields are required, so a longer message is rejected just like a truncated
		// one.
		if (getFieldCount() != FIELDCOUNT)
			throw new IncompleteFrameException(SENTENCE, -1, -1); // no checksum values available
	}

	/**
	 * @return {@link SolutionStatus} found in the message
	 */
	@Override
	public SolutionStatus getSolutionStatus() {
		return SolutionStatus.fromString(getField(OFFSET_SOLUTION_STATUS));
	}

	/**
	 * @return {@link PositionVelocityType} found in the message
	 */
	@Override
	public PositionVelocityType getPositionType() {
		return PositionVelocityType.fromAscii(getField(OFFSET_POSITION_TYPE));
	}

	/**
	 * @return the Latitude component of the position, in degrees, in the datum
	 *         specified by {@link #getDatumID()}
	 */
	@Override
	public double getLatitudeDegrees() {
		// Double.parseDouble throws NumberFormatException on an empty field, so a blank latitude
		// fails here rather than yielding zero.
		return Double.parseDouble(getField(OFFSET_LATITUDE_DEGREES));
	}

	/**
	 * @return the Longitude component of the position, in degrees, in the datum
	 *         specified by {@link #getDatumID()}
	 */
	@Override
	public double getLongitudeDegrees() {
		return Double.parseDouble(getField(OFFSET_LONGITUDE_DEGREES));
	}

	/**
	 * @return the Height (above Mean Sea Level) component of the position, in
	 *         metres, in the datum specified by {@link #getDatumID()}
	 */
	@Override
	public double getHeightMSLMetres() {
		return Double.parseDouble(getField(OFFSET_HEIGHT_MSL));
	}

	/**
	 * @return the undulation of the (expected) reference ellipsoid (as defined by
	 *         the datum specified by {@link #getDatumID()}) and Mean Sea Level
	 */
	@Override
	public float getUndulation() {
		// Parsed as float. getHumanReadable prints it through Double.toString, which widens the
		// float first.
		return Float.parseFloat(getField(OFFSET_UNDULATION));
	}

	/**
	 * @return {@link DatumID} found in the message
	 */
	@Override
	public DatumID getDatumID() {
		return DatumID.fromAscii(getField(OFFSET_DATUM_ID));
	}

	/**
	 * @return the estimated standard deviation of Latitude
	 */
	@Override
	public float getLatitudeStdDev() {
		return Float.parseFloat(getField(OFFSET_LATITUDE_STDDEV));
	}

	/**
	 * @return the estimated standard deviation of Longitude
	 */
	@Override
	public float getLongitudeStdDev() {
		return Float.parseFloat(getField(OFFSET_LONGITUDE_STDDEV));
	}

	/**
	 * @return the estimated standard deviation of Height
	 */
	@Override
	public float getHeightStdDev() {
		return Float.parseFloat(getField(OFFSET_HEIGHT_STDDEV));
	}

	/**
	 * If applicable, returns the ID of the base station used for differential
	 * corrections
	 */
	@Override
	public String getBaseStationID() {
		// Returned as raw text with no numeric conversion, so a non-numeric station ID comes back
		// unchanged.
		return getField(OFFSET_BASE_STATION_ID);
	}

	/**
	 * @return the age of the differential correction solution, in seconds, or zero
	 *         when not applicable
	 */
	@Override
	public float getDifferentialAgeSeconds() {
		return Float.parseFloat(getField(OFFSET_DIFFERENTIAL_AGE_SECONDS));
	}

	/**
	 * @return the age of the solution, in seconds, or zero when not applicable
	 */
	@Override
	public float getSolutionAgeSeconds() {
		return Float.parseFloat(getField(OFFSET_SOLUTION_AGE_SECONDS));
	}

	/**
	 * @return the number of satellites tracked
	 */
	@Override
	public short getNumberOfSatellitesTracked() {
		// Counts are parsed as short, so a value above 32767 throws NumberFormatException instead
		// of wrapping.
		return Short.parseShort(getField(OFFSET_SATCOUNT_TRACKED));
	}

	/**
	 * @return the number of satellites used in order to determine the solution
	 */
	@Override
	public short getNumberOfSatellitesInSolution() {
		return Short.parseShort(getField(OFFSET_SATCOUNT_USED));
	}

	/**
	 * @return the number of L1/E1/B1C satellites used in order to determine the
	 *         solution, regardless of whether also signals on other bands were used
	 */
	public short getNumberOfL1Satellites() {
		// This method has no @Override, so it is not part of IPositionMessage. Callers holding
		// only the interface type cannot reach it or the multi-frequency count below.
		return Short.parseShort(getField(OFFSET_SATCOUNT_LEBSIG));
	}

	/**
	 * @return the number of multifrequency satellites used in order to determine
	 *         the solution
	 */
	public short getNumberOfMultifrequencySatellites() {
		return Short.parseShort(getField(OFFSET_SATCOUNT_MULTIFREQ));
	}

	/**
	 * Retrieve an {@link ExtendedSolutionStatus} object built upon the contents of
	 * the OFFSET_EXTENDED_SOLUTION_STATUS field in the message.
	 */
	@Override
	public ExtendedSolutionStatus getExtendedSolutionStatus() {
		// Only element 0 of the decoded array reaches ExtendedSolutionStatus, so any further
		// decoded bytes are ignored. Both signal-mask getters below follow the same pattern.
		final byte[] bytevalue = Hex.decodeHex(getField(OFFSET_EXTENDED_SOLUTION_STATUS));
		return new ExtendedSolutionStatus(bytevalue[0]);
	}

	/**
	 * Retrieve a {@link GalileoBeiDouSignalMask} object built upon the contents of
	 * the OFFSET_GALILEO_BEIDOU_SIGNAL_MASK field in the message.
	 */
	@Override
	public GalileoBeiDouSignalMask getGalileoBeiDouSignalMask() {
		final byte[] bytevalue = Hex.decodeHex(getField(OFFSET_GALILEO_BEIDOU_SIGNAL_MASK));
		return new GalileoBeiDouSignalMask(bytevalue[0]);
	}

	/**
	 * Retrieve a {@link GPSGLONASSSignalMask} object built upon the contents of the
	 * OFFSET_GPS_GLONASS_SIGNAL_MASK field in the message.
	 */
	@Override
	public GPSGLONASSSignalMask getGPSGLONASSSignalMask() {
		final byte[] bytevalue = Hex.decodeHex(getField(OFFSET_GPS_GLONASS_SIGNAL_MASK));
		return new GPSGLONASSSignalMask(bytevalue[0]);
	}

	/**
	 * @return a human-readable String summarizing the message. Not suitable for
	 *         machine parsing.
	 */
	public String getHumanReadable() {
		// Every getter is invoked here, so one malformed field makes the whole summary throw.
		// Float and short values are widened by the toString calls: a float 0.1, for example,
		// prints as 0.10000000149011612.
		return ("Solution Status: " + getSolutionStatus().toString() + "\n" + "Position Type: "
				+ getPositionType().toString() + "\n" + "Latitude: " + Double.toString(getLatitudeDegrees()) + "\n"
				+ "Longitude: " + Double.toString(getLongitudeDegrees()) + "\n" + "Height MSL: "
				+ Double.toString(getHeightMSLMetres()) + "\n" + "Undulation: " + Double.toString(getUndulation())
				+ "\n" + "Datum: " + getDatumID().ascii + "\n" + "StdDev Latitude: "
				+ Double.toString(getLatitudeStdDev()) + "\n" + "StdDev Longitude: "
				+ Double.toString(getLongitudeStdDev()) + "\n" + "StdDev Height: "
				+ Double.toString(getHeightStdDev()) + "\n" + "Base Station ID: " + getBaseStationID() + "\n"
				+ "Differential age: " + Float.toString(getDifferentialAgeSeconds()) + " sec\nSolution age: "
				+ Float.toString(getSolutionAgeSeconds()) + " sec\nSatellites tracked: "
				+ Integer.toString(getNumberOfSatellitesTracked()) + "\nSatellites used: "
				+ Integer.toString(getNumberOfSatellitesInSolution()) + "\n" + "Satellites L1/E1/B1: "
				+ Integer.toString(getNumberOfL1Satellites()) + "\n" + "Satellites multi-freq: "
				+ Integer.toString(getNumberOfMultifrequencySatellites()) + "\n" + "Extended solution status:\n"
				+ getExtendedSolutionStatus().toString() + "\n" + "Galileo/BeiDou signals:\n"
				+ getGalileoBeiDouSignalMask().toString() + "\n" + "GPS/GLONASS signals:\n"
				+ getGPSGLONASSSignalMask().toString());
	}
}
