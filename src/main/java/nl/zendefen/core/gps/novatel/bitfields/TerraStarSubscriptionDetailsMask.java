/*
 * Decodes an int subscription mask whose bits 9 to 14 flag six correction services and bit 31
 * flags internet delivery, with bits 0 to 8 and 15 to 30 treated as reserved and never read. Each
 * getter tests its single bit of the final value.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class TerraStarSubscriptionDetailsMask
{
	public static final int BITOFFSET_RESERVED = 0;
	public static final int BITCOUNT_RESERVED = 9;

	public static final int BITOFFSET_TERRASTAR_C_SERVICE = 9;
	public static final int BITOFFSET_TERRASTAR_L_SERVICE = 10;
	public static final int BITOFFSET_RTK_ASSIST_SERVICE = 11;
	public static final int BITOFFSET_RTK_ASSIST_PRO_SERVICE = 12;
	public static final int BITOFFSET_TERRASTAR_C_PRO_SERVICE = 13;
	public static final int BITOFFSET_TERRASTAR_X_REGIONAL_SERVICE = 14;

	public static final int BITOFFSET_RESERVED2 = 15;
	public static final int BITCOUNT_RESERVED2 = 16;

	public static final int BITOFFSET_SECURE_INTERNET_DELIVERY = 31;

	public final int value;

	public TerraStarSubscriptionDetailsMask(int value)
	{
		this.value = value;
	}

	public boolean getHasTerraStarCService()
	{
		// For value 0x600, which sets bits 9 and 10, both this and the L service getter return
		// true.
		return (this.value & (1 << BITOFFSET_TERRASTAR_C_SERVICE)) != 0;
	}

	public boolean getHasTerraStarLService()
	{
		return (this.value & (1 << BITOFFSET_TERRASTAR_L_SERVICE)) != 0;
	}

	public boolean getHasRTKAssistService()
	{
		return (this.value & (1 << BITOFFSET_RTK_ASSIST_SERVICE)) != 0;
	}

	public boolean getHasRTKAssistProService()
	{
		return (this.value & (1 << BITOFFSET_RTK_ASSIST_PRO_SERVICE)) != 0;
	}

	public boolean getHasTerraStarCProService()
	{
		return (this.value & (1 << BITOFFSET_TERRASTAR_C_PRO_SERVICE)) != 0;
	}

	public boolean getHasTerraStarXRegionalService()
	{
		return (this.value & (1 << BITOFFSET_TERRASTAR_X_REGIONAL_SERVICE)) != 0;
	}

	public boolean getHasSecureInternetDelivery()
	{
		// 1 << 31 is Integer.MIN_VALUE, and since value is also an int the AND keeps only bit 31,
		// so any negative value returns true here.
		return (this.value & (1 << BITOFFSET_SECURE_INTERNET_DELIVERY)) != 0;
	}
}
