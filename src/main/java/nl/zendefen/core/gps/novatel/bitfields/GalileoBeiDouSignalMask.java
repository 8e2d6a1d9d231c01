/*
 * Wraps one signal-usage byte in which all eight bits are named, bits 0 to 3 for Galileo signals
 * and bits 4 to 7 for BeiDou signals, each read by its own getter. The byte is final, so an
 * instance never changes, and toString prints the eight flags one per line.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class GalileoBeiDouSignalMask
{
	public static final int BITOFFSET_GALILEO_E1 = 0;
	public static final int BITOFFSET_GALILEO_E5A = 1;
	public static final int BITOFFSET_GALILEO_E5B = 2;
	public static final int BITOFFSET_GALILEO_ALTBOC = 3;
	public static final int BITOFFSET_BEIDOU_B1 = 4;
	public static final int BITOFFSET_BEIDOU_B2 = 5;
	public static final int BITOFFSET_BEIDOU_B3 = 6;
	public static final int BITOFFSET_BEIDOU_E6 = 7;

	private final byte value;

	public GalileoBeiDouSignalMask(byte value)
	{
		this.value = value;
	}

	public boolean getGalileoE1Used()
	{
		return (this.value & (1 << BITOFFSET_GALILEO_E1)) != 0;
	}

	public boolean getGalileoE5AUsed()
	{
		return (this.value & (1 << BITOFFSET_GALILEO_E5A)) != 0;
	}

	public boolean getGalileoE5BUsed()
	{
		return (this.value & (1 << BITOFFSET_GALILEO_E5B)) != 0;
	}

	public boolean getGalileoALTBOCUsed()
	{
		return (this.value & (1 << BITOFFSET_GALILEO_ALTBOC)) != 0;
	}

	public boolean getBeiDouB1Used()
	{
		return (this.value & (1 << BITOFFSET_BEIDOU_B1)) != 0;
	}

	public boolean getBeiDouB2Used()
	{
		return (this.value & (1 << BITOFFSET_BEIDOU_B2)) != 0;
	}

	public boolean getBeiDouB3Used()
	{
		return (this.value & (1 << BITOFFSET_BEIDOU_B3)) != 0;
	}

	public boolean getBeiDouE6Used()
	{
		// Bit 7 is the byte's sign bit: widening to int sign-extends a negative byte, but the mask
		// keeps only bit 7, so (byte)0x80 returns true here and false in every other getter.
		return (this.value & (1 << BITOFFSET_BEIDOU_E6)) != 0;
	}

	public String toString()
	{
		return "Galileo E1: " + Boolean.toString(this.getGalileoE1Used())
				+ "\nGalileo E5A: " + Boolean.toString(this.getGalileoE5AUsed())
				+ "\nGalileo E5B: " + Boolean.toString(this.getGalileoE5BUsed())
				+ "\nGalileo ALTBOC: " + Boolean.toString(this.getGalileoALTBOCUsed())
				+ "\nBeiDou B1: " + Boolean.toString(this.getBeiDouB1Used())
				+ "\nBeiDou B2: " + Boolean.toString(this.getBeiDouB2Used())
				+ "\nBeiDou B3: " + Boolean.toString(this.getBeiDouB3Used())
				+ "\nBeiDou E6: " + Boolean.toString(this.getBeiDouE6Used());
	}
}
