/*
 * Exposes the dilution-of-precision values of a navigation frame with a fixed 18-byte payload: a
 * 4-byte time of week followed by seven 2-byte values at offsets 4 to 16. Each raw getter decodes
 * its field from the payload on every call. The float getters scale those integers by 0.01.
 */
package nl.zendefen.core.gps.ubx.protocol.nav;

import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.utils.Binary;

public class NavDop extends UBXFrame
{

	public static final int PAYLOAD_SIZE = 18;
	
	public static final short MESSAGE_ID = 4;

	
	public static final int FIELDOFFSET_ITOW = 0;
	public static final int FIELDOFFSET_DOP_GEOMETRIC = 4;
	public static final int FIELDOFFSET_DOP_POSITION = 6;
	public static final int FIELDOFFSET_DOP_TIME = 8;
	public static final int FIELDOFFSET_DOP_VERTICAL = 10;
	public static final int FIELDOFFSET_DOP_HORIZONTAL = 12;
	public static final int FIELDOFFSET_DOP_NORTHING = 14;
	public static final int FIELDOFFSET_DOP_EASTING = 16;


	public NavDop(byte[] buffer, int offset) throws FrameParserException {
		super(buffer, offset);
		
		// Any payload length other than 18 is rejected, so every field offset read below is in
		// range.
		if(getPayload().length != PAYLOAD_SIZE)
			throw new IncompleteFrameException("UBX-NAV", buffer.length - offset, 26 /* full frame size */);
	}

	/**
	 * Widened to long so the full 32-bit field can be returned without going negative.
	 */
	public long getTimeOfWeekMillis()
	{
		return Binary.readUInt32LE(getPayload(), FIELDOFFSET_ITOW);
	}
	
	public int getGeometricDOPEMinus2()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_DOP_GEOMETRIC);
	}
	
	public int getPositionDOPEMinus2()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_DOP_POSITION);
	}
	
	public int getTimeDOPEMinus2()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_DOP_TIME);
	}
	
	public int getVerticalDOPEMinus2()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_DOP_VERTICAL);
	}
	
	public int getHorizontalDOPEMinus2()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_DOP_HORIZONTAL);
	}
	
	public int getNorthingDOPEMinus2()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_DOP_NORTHING);
	}
	
	public int getEastingDOPEMinus2()
	{
		return Binary.readUInt16LE(getPayload(), FIELDOFFSET_DOP_EASTING);
	}
	
	
	/**
	 * Scales hundredths to a plain ratio: a raw 156 gives about 1.56f. Float rounding can make the
	 * result differ from the exact decimal in the last place.
	 */
	public float getGeometricDOP()
	{
		return getGeometricDOPEMinus2() * 1e-2f;
	}
	
	public float getPositionDOP()
	{
		return getPositionDOPEMinus2() * 1e-2f;
	}
	
	public float getTimeDOP()
	{
		return getTimeDOPEMinus2() * 1e-2f;
	}
	
	public float getVerticalDOP()
	{
		return getVerticalDOPEMinus2() * 1e-2f;
	}
	
	public float getHorizontalDOP()
	{
		return getHorizontalDOPEMinus2() * 1e-2f;
	}

	public float getNorthingDOP()
	{
		return getNorthingDOPEMinus2() * 1e-2f;
	}

	public float getEastingDOP()
	{
		return getEastingDOPEMinus2() * 1e-2f;
	}
}
