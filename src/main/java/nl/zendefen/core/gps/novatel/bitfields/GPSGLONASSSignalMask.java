/*
 * Wraps one signal-usage byte and reports, per bit, whether GPS L1, L2, L5 and GLONASS L1, L2, L3
 * are flagged. Bit 3 is named reserved and has no getter, and bit 7 is neither named nor read.
 * toString lists the six flags one per line.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class GPSGLONASSSignalMask
{
	public static final int BITOFFSET_GPS_L1 = 0;
	public static final int BITOFFSET_GPS_L2 = 1;
	public static final int BITOFFSET_GPS_L5 = 2;
	public static final int BITOFFSET_RESERVED = 3;
	public static final int BITOFFSET_GLONASS_L1 = 4;
	public static final int BITOFFSET_GLONASS_L2 = 5;
	public static final int BITOFFSET_GLONASS_L3 = 6;
	private byte value;
	public GPSGLONASSSignalMask(byte value)
	{
		this.value = value;
	}

	public boolean getGPSL1Used()
	{
		// Each getter tests one bit; for value 0x11 only GPS L1 and GLONASS L1 report true.
		return (this.value & (1 << BITOFFSET_GPS_L1)) != 0;
	}

	public boolean getGPSL2Used()
	{
		return (this.value & (1 << BITOFFSET_GPS_L2)) != 0;
	}

	public boolean getGPSL5Used()
	{
		return (this.value & (1 << BITOFFSET_GPS_L5)) != 0;
	}

	public boolean getGLONASSL1Used()
	{
		return (this.value & (1 << BITOFFSET_GLONASS_L1)) != 0;
	}

	public boolean getGLONASSL2Used()
	{
		return (this.value & (1 << BITOFFSET_GLONASS_L2)) != 0;
	}

	public boolean getGLONASSL3Used()
	{
		return (this.value & (1 << BITOFFSET_GLONASS_L3)) != 0;
	}

	public String toString()
	{
		return "GPS L1: " + Boolean.toString(this.getGPSL1Used())
				+ "\nGPS L2: " + Boolean.toString(this.getGPSL2Used())
				+ "\nGPS L5: " + Boolean.toString(this.getGPSL5Used())
				+ "\nGLONASS L1: " + Boolean.toString(this.getGLONASSL1Used())
				+ "\nGLONASS L2: " + Boolean.toString(this.getGLONASSL2Used())
				+ "\nGLONASS L3: " + Boolean.toString(this.getGLONASSL3Used());
	}
}
