/*
 * Wraps an already parsed NovatelASCIIMessage that carries PSRPOSA position data and exposes each
 * body field as a typed value through the IPositionMessage getters. The constructor only confirms
 * that the body has exactly 21 fields. Nothing is converted up front: every getter fetches its raw
 * text through getField, using one of the FIELDOFFSET constants, and converts it again on each
 * call. Malformed text therefore surfaces only when the matching getter runs, as a
 * NumberFormatException from the Java number parsers or as whatever the enum, bitfield and Hex
 * helpers raise.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.bitfields.ExtendedSolutionStatus;
import nl.zendefen.core.gps.novatel.bitfields.GPSGLONASSSignalMask;
import nl.zendefen.core.gps.novatel.bitfields.GalileoBeiDouSignalMask;
import nl.zendefen.core.gps.novatel.enums.DatumID;
import nl.zendefen.core.gps.novatel.enums.PositionVelocityType;
import nl.zendefen.core.gps.novatel.enums.SolutionStatus;
import nl.zendefen.core.gps.novatel.messages.interfaces.IPositionMessage;
import nl.zendefen.core.utils.Hex;

public class PSRPOSAMessage extends NovatelASCIIMessage implements IPositionMessage {
	public static final String SENTENCE = "PSRPOSA";
	
	/**
	 * Exact body field count enforced by the constructor. Every FIELDOFFSET below must stay under
	 * it so that getField is never asked for an index past the end.
	 */
	public static final int FIELDCOUNT = 21;
	
	/**
	 * Zero-based indexes passed to getField. The three bit-field values sit at 18, 19 and 20, so
	 * index 20 is the last of the 21 fields.
	 */
	public static final int FIELDOFFSET_SOLUTION_STATUS = 0;
	public static final int FIELDOFFSET_POSITION_TYPE = 1;
	public static final int FIELDOFFSET_LATITUDE = 2;
	public static final int FIELDOFFSET_LONGITUDE = 3;
	public static final int FIELDOFFSET_HEIGHT_MSL = 4;
	public static final int FIELDOFFSET_UNDULATION = 5;
	public static final int FIELDOFFSET_DATUM_ID = 6;
	public static final int FIELDOFFSET_STDDEV_LATITUDE = 7;
	public static final int FIELDOFFSET_STDDEV_LONGITUDE = 8;
	public static final int FIELDOFFSET_STDDEV_HEIGHT = 9;
	public static final int FIELDOFFSET_BASE_STATION_ID = 10;
	public static final int FIELDOFFSET_DIFFERENTIAL_AGE_SECONDS = 11;
	public static final int FIELDOFFSET_SOLUTION_AGE_SECONDS = 12;
	public static final int FIELDOFFSET_NUM_SATELLITES_TRACKED = 13;
	public static final int FIELDOFFSET_NUM_SATELLITES_SOLUTION = 14;
	public static final int FIELDOFFSET_SOLUTION_STATUS_EXTENDED = 18;
	public static final int FIELDOFFSET_SIGNAL_MASK_GALILEO_BEIDOU = 19;
	public static final int FIELDOFFSET_SIGNAL_MASK_GPS_GLONASS = 20;

	/**
	 * Create a PSRPOSA message by wrapping it around a NovatelASCIIMessage object.
	 * @param wrapped The raw NovatelASCIIMessage
	 */
	public PSRPOSAMessage(NovatelASCIIMessage wrapped) {
		super(wrapped);
		
		// Sanity check
		if(this.getFieldCount() != FIELDCOUNT) {
			throw new IllegalArgumentException(SENTENCE + " messages must always consist of " + FIELDCOUNT + " fields!");
		}
	}

	/**
	 * Gets the solution status of this PSRPOS message.
	 * 
	 * @return A SolutionStatus object representing the solution status
	 */
	@Override
	public SolutionStatus getSolutionStatus() {
		return SolutionStatus.fromString(this.getField(FIELDOFFSET_SOLUTION_STATUS));
	}

	/**
	 * Gets the position type of this PSRPOS message.
	 * 
	 * @return A PositionVelocityType object representing the position type
	 */
	@Override
	public PositionVelocityType getPositionType() {
		return PositionVelocityType.fromAscii(this.getField(FIELDOFFSET_POSITION_TYPE));
	}

	/**
	 * Gets the latitude contained within this PSRPOS message.
	 * 
	 * @return The latitude
	 */
	@Override
	public double getLatitudeDegrees() {
		// Double.parseDouble turns text such as "52.1234567" into a double. Empty or non-numeric
		// text throws NumberFormatException on every call, not just the first.
		return Double.parseDouble(this.getField(FIELDOFFSET_LATITUDE));
	}

	/**
	 * Gets the longitude contained within this PSRPOS message.
	 * 
	 * @return The longitude
	 */
	@Override
	public double getLongitudeDegrees() {
		return Double.parseDouble(this.getField(FIELDOFFSET_LONGITUDE));
	}

	/**
	 * Gets the height above mean sea level contained with this PSRPOS message.
	 * @return The height above mean sea level
	 */
	@Override
	public double getHeightMSLMetres() {
		return Double.parseDouble(this.getField(FIELDOFFSET_HEIGHT_MSL));
	}

	/**
	 * Gets the undulation (difference between the geoid and ellipsoid)
	 * contained within this PSRPOS message.
	 * 
	 * @return The undulation between the geoid and ellipsoid
	 */
	@Override
	public float getUndulation() {
		// Float.parseFloat keeps only about seven significant decimal digits, which matters if
		// this value is later combined with the double-precision height.
		return Float.parseFloat(this.getField(FIELDOFFSET_UNDULATION));
	}

	/**
	 * Gets the datum ID contained within this PSRPOS message.
	 * 
	 * @return A DatumID object representing the datum ID
	 */
	@Override
	public DatumID getDatumID() {
		return DatumID.fromAscii(this.getField(FIELDOFFSET_DATUM_ID));
	}

	/**
	 * Gets the standard deviation of the latitude as contained within this PSRPOS message.
	 * 
	 * @return The standard deviation of the latitude
	 */
	@Override
	public float getLatitudeStdDev() {
		return Float.parseFloat(this.getField(FIELDOFFSET_STDDEV_LATITUDE));
	}

	/**
	 * Gets the standard deviation of the longitude as contained within this PSRPOS message.
	 * 
	 * @return The standard deviation of the longitude
	 */
	@Override
	public float getLongitudeStdDev() {
		return Float.parseFloat(this.getField(FIELDOFFSET_STDDEV_LONGITUDE));
	}

	/**
	 * Gets the standard deviation of the height, as contained within the PSRPOS message.
	 * 
	 * @return The standard deviation of the height
	 */
	@Override
	public float getHeightStdDev() {
		return Float.parseFloat(this.getField(FIELDOFFSET_STDDEV_HEIGHT));
	}

	/**
	 * Gets the base station ID as contained within this PSRPOS message.
	 * 
	 * @return The base station ID
	 */
	@Override
	public String getBaseStationID() {
		// Returned as the raw field text, with no trimming or conversion.
		return this.getField(FIELDOFFSET_BASE_STATION_ID);
	}

	/**
	 * Gets the differential age as contained within this PSRPOS message.
	 * 
	 * @return The differential age
	 */
	@Override
	public float getDifferentialAgeSeconds() {
		// Parsed as a float number of seconds, so text like "0.000" yields 0.0f.
		return Float.parseFloat(this.getField(FIELDOFFSET_DIFFERENTIAL_AGE_SECONDS));
	}

	/**
	 * Gets the solution age as contained within this PSRPOS message.
	 * 
	 * @return The solution age
	 */
	@Override
	public float getSolutionAgeSeconds() {
		return Float.parseFloat(this.getField(FIELDOFFSET_SOLUTION_AGE_SECONDS));
	}

	/**
	 * Gets the number of satellites tracked as contained within this PSRPOS message.
	 * 
	 * @return The number of satellites tracked
	 */
	@Override
	public short getNumberOfSatellitesTracked() {
		// Short.parseShort accepts only whole numbers from -32768 to 32767. Text with a decimal
		// point, such as "12.0", throws NumberFormatException.
		return Short.parseShort(this.getField(FIELDOFFSET_NUM_SATELLITES_TRACKED));
	}

	/**
	 * Gets the number of satellites used in the solution as contained within this PSRPOS message.
	 * 
	 * @return The number of satellites used in the solution
	 */
	@Override
	public short getNumberOfSatellitesInSolution() {
		return Short.parseShort(this.getField(FIELDOFFSET_NUM_SATELLITES_SOLUTION));
	}
	
	/**
	 * Gets the extended solution status as contained within this PSRPOS message.
	 * 
	 * @return An ExtendedSolutionStatus object
	 */
	@Override
	public ExtendedSolutionStatus getExtendedSolutionStatus() {
		// Hex.decodeHexInt turns the field text into an int, and the cast keeps only its low 8
		// bits. An int of 0x1A3 becomes the byte 0xA3 (-93 as a signed Java byte), so higher bits
		// never reach ExtendedSolutionStatus.
		int raw_value = Hex.decodeHexInt(this.getField(FIELDOFFSET_SOLUTION_STATUS_EXTENDED));
		return new ExtendedSolutionStatus((byte) raw_value);
	}
	
	/**
	 * Gets the Galileo/BeiDou signal mask as contained within this PSRPOS message.
	 * 
	 * @return A GalileoBeiDouSignalMask object
	 */
	@Override
	public GalileoBeiDouSignalMask getGalileoBeiDouSignalMask() {
		// Same low-byte narrowing as the extended status: only bits 0 to 7 of the decoded int are
		// handed to the mask object.
		int raw_value = Hex.decodeHexInt(this.getField(FIELDOFFSET_SIGNAL_MASK_GALILEO_BEIDOU));
		return new GalileoBeiDouSignalMask((byte) raw_value);
	}
	
	/**
	 * Gets the GPS/GLONASS signal mask as contained within this PSRPOS message.
	 * 
	 * @return A GPSGLONASSSignalMask object
	 */
	@Override
	public GPSGLONASSSignalMask getGPSGLONASSSignalMask() {
		// Again only the lowest byte of the decoded int survives the cast. A decoded value of 0x0F
		// passes through unchanged.
		int raw_value = Hex.decodeHexInt(this.getField(FIELDOFFSET_SIGNAL_MASK_GPS_GLONASS));
		return new GPSGLONASSSignalMask((byte) raw_value);
	}
}
