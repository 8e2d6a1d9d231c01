/*
 * Presents an RTKPOSA NovatelASCIIMessage as an IPositionMessage by mapping each getter to a fixed
 * field index and converting that field's text on demand. The constructor only checks for exactly
 * 21 body fields, so every index below 21 is safe to read. The position, accuracy, age and count
 * fields are parsed as double, float or short. Status and datum fields go through the enums'
 * fromAscii/fromString factories, and the three bit fields are decoded and narrowed to a byte
 * before being wrapped. Two satellite-count getters go beyond the interface and can be reached
 * only through an RTKPOSAMessage reference.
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

public class RTKPOSAMessage extends NovatelASCIIMessage implements IPositionMessage {
	public static final String SENTENCE = "RTKPOSA";
	
	/**
	 * Exact body size checked in the constructor. Index 20, the GPS/GLONASS mask, is the final
	 * field.
	 */
	public static final int FIELDCOUNT = 21;
	
	/**
	 * Zero-based getField indexes, counted from the first body field (the solution status) at 0.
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
	public static final int FIELDOFFSET_NUM_SATELLITES_IN_SOLUTION = 14;
	public static final int FIELDOFFSET_NUM_SATELLITES_L1E1B1 = 15;
	public static final int FIELDOFFSET_NUM_SATELLITES_MULTI_SV = 16;
	public static final int FIELDOFFSET_EXTENDED_SOLUTION_STATUS = 18;
	public static final int FIELDOFFSET_GALILEO_BEIDOU_SIGNAL_MASK = 19;
	public static final int FIELDOFFSET_GPS_GLONASS_SIGNAL_MASK = 20;
	
	/**
	 * Create an RTKPOSA message by wrapping it around a NovatelASCIIMessage object.
	 * @param wrapped The raw NovatelASCIIMessage
	 */
	public RTKPOSAMessage(NovatelASCIIMessage wrapped) {
		super(wrapped);
		
		// Sanity check
		if(this.getFieldCount() != FIELDCOUNT) {
			throw new IllegalArgumentException(SENTENCE + " messages must always consist of " + FIELDCOUNT + " fields!");
		}
	}

	/**
	 * Gets the solution status of this RTKPOS message.
	 * 
	 * @return A SolutionStatus object representing the solution status
	 */
	@Override
	public SolutionStatus getSolutionStatus() {
		return SolutionStatus.fromString(this.getField(FIELDOFFSET_SOLUTION_STATUS));
	}

	/**
	 * Gets the position type of this RTKPOS message.
	 * 
	 * @return A PositionVelocityType object representing the position type
	 */
	@Override
	public PositionVelocityType getPositionType() {
		return PositionVelocityType.fromAscii(this.getField(FIELDOFFSET_POSITION_TYPE));
	}

	/**
	 * Gets the latitude contained within this RTKPOS message.
	 * 
	 * @return The latitude
	 */
	@Override
	public double getLatitudeDegrees() {
		// Double.parseDouble on each call. Empty or malformed text throws NumberFormatException to
		// the caller.
		return Double.parseDouble(this.getField(FIELDOFFSET_LATITUDE));
	}

	/**
	 * Gets the longitude contained within this RTKPOS message.
	 * 
	 * @return The longitude
	 */
	@Override
	public double getLongitudeDegrees() {
		return Double.parseDouble(this.getField(FIELDOFFSET_LONGITUDE));
	}

	/**
	 * Gets the height above mean sea level contained with this RTKPOS message.
	 * @return The height above mean sea level
	 */
	@Override
	public double getHeightMSLMetres() {
		return Double.parseDouble(this.getField(FIELDOFFSET_HEIGHT_MSL));
	}

	/**
	 * Gets the undulation (difference between the geoid and ellipsoid)
	 * contained within this RTKPOS message.
	 * 
	 * @return The undulation between the geoid and ellipsoid
	 */
	@Override
	public float getUndulation() {
		// Float.parseFloat: fine for small values such as an undulation of "-0.1200", but it keeps
		// only about seven significant digits.
		return Float.parseFloat(this.getField(FIELDOFFSET_UNDULATION));
	}

	/**
	 * Gets the datum ID contained within this RTKPOS message.
	 * 
	 * @return A DatumID object representing the datum ID
	 */
	@Override
	public DatumID getDatumID() {
		return DatumID.fromAscii(this.getField(FIELDOFFSET_DATUM_ID));
	}

	/**
	 * Gets the standard deviation of the latitude as contained within this RTKPOS message.
	 * 
	 * @return The standard deviation of the latitude
	 */
	@Override
	public float getLatitudeStdDev() {
		return Float.parseFloat(this.getField(FIELDOFFSET_STDDEV_LATITUDE));
	}

	/**
	 * Gets the standard deviation of the longitude as contained within this RTKPOS message.
	 * 
	 * @return The standard deviation of the longitude
	 */
	@Override
	public float getLongitudeStdDev() {
		return Float.parseFloat(this.getField(FIELDOFFSET_STDDEV_LONGITUDE));
	}

	/**
	 * Gets the standard deviation of the height, as contained within the RTKPOS message.
	 * 
	 * @return The standard deviation of the height
	 */
	@Override
	public float getHeightStdDev() {
		return Float.parseFloat(this.getField(FIELDOFFSET_STDDEV_HEIGHT));
	}

	/**
	 * Gets the base station ID as contained within this RTKPOS message.
	 * 
	 * @return The base station ID
	 */
	@Override
	public String getBaseStationID() {
		// Returned exactly as stored in the field, with no parsing.
		return this.getField(FIELDOFFSET_BASE_STATION_ID);
	}

	/**
	 * Gets the differential age as contained within this RTKPOS message.
	 * 
	 * @return The differential age
	 */
	@Override
	public float getDifferentialAgeSeconds() {
		return Float.parseFloat(this.getField(FIELDOFFSET_DIFFERENTIAL_AGE_SECONDS));
	}

	/**
	 * Gets the solution age as contained within this RTKPOS message.
	 * 
	 * @return The solution age
	 */
	@Override
	public float getSolutionAgeSeconds() {
		return Float.parseFloat(this.getField(FIELDOFFSET_SOLUTION_AGE_SECONDS));
	}

	/**
	 * Gets the number of satellites tracked as contained within this RTKPOS message.
	 * 
	 * @return The number of satellites tracked
	 */
	@Override
	public short getNumberOfSatellitesTracked() {
		// Short.parseShort accepts whole numbers from -32768 to 32767 only. Anything else,
		// including "7.0", throws NumberFormatException.
		return Short.parseShort(this.getField(FIELDOFFSET_NUM_SATELLITES_TRACKED));
	}

	/**
	 * Gets the number of satellites used in the solution as contained within this RTKPOS message.
	 * 
	 * @return The number of satellites used in the solution
	 */
	@Override
	public short getNumberOfSatellitesInSolution() {
		return Short.parseShort(this.getField(FIELDOFFSET_NUM_SATELLITES_IN_SOLUTION));
	}
	
	/**
	 * Gets the number of L1/E1/B1 satellites used in the solution as contained within
	 * this RTKPOS message.
	 * 
	 * @return The number of L1/E1/B1 satellites used in the solution
	 */
	public short getNumberOfSatellitesL1E1B1() {
		// Same parsing rules as the other satellite counts, applied to index 15.
		return Short.parseShort(this.getField(FIELDOFFSET_NUM_SATELLITES_L1E1B1));
	}

	/**
	 * Gets the number of MultiSV satellites used in the solution as contained within
	 * this RTKPOS message.
	 * 
	 * @return The number of MultiSV satellites used in the solution
	 */
	public short getNumberOfSatellitesMultiSV() {
		// Same parsing rules, applied to index 16.
		return Short.parseShort(this.getField(FIELDOFFSET_NUM_SATELLITES_MULTI_SV));
	}

	/**
	 * Gets the extended solution status flags included in this RTKPOS message.
	 * 
	 * @return The extended solution status flags
	 */
	@Override
	public ExtendedSolutionStatus getExtendedSolutionStatus() {
		// The decoded int is narrowed to its low byte. A value of 0x2C passes unchanged, while
		// 0x12C loses its 0x100 bit and also arrives as 0x2C.
		int raw = Hex.decodeHexInt(this.getField(FIELDOFFSET_EXTENDED_SOLUTION_STATUS));
		return new ExtendedSolutionStatus((byte) raw);
	}

	/**
	 * Gets the BeiDou/Galileo signal mask included in this RTKPOS message.
	 * 
	 * @return The BeiDou/Galileo signal mask
	 */
	@Override
	public GalileoBeiDouSignalMask getGalileoBeiDouSignalMask() {
		// Only bits 0 to 7 of the decoded value reach GalileoBeiDouSignalMask. Any higher bits are
		// dropped by the cast.
		int raw = Hex.decodeHexInt(this.getField(FIELDOFFSET_GALILEO_BEIDOU_SIGNAL_MASK));
		return new GalileoBeiDouSignalMask((byte) raw);
	}

	/**
	 * Gets the GPS/GLONASS signal mask included in this RTKPOS message.
	 * 
	 * @return The GPS/GLONASS signal mask
	 */
	@Override
	public GPSGLONASSSignalMask getGPSGLONASSSignalMask() {
		// Same low-byte narrowing for the GPS/GLONASS mask read from index 20.
		int raw = Hex.decodeHexInt(this.getField(FIELDOFFSET_GPS_GLONASS_SIGNAL_MASK));
		return new GPSGLONASSSignalMask((byte) raw);
	}
}
