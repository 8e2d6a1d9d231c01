/*
 * Decodes one status byte into a verified flag, a three-bit pseudorange iono correction code and
 * three more single-bit flags. Each getter shifts and masks the stored byte on every call.
 * toString calls every getter, so it throws whenever the correction field holds a code with no
 * enum constant.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class ExtendedSolutionStatus
{
	public static final int BITOFFSET_SOLUTION_VERIFIED = 0;

	public static final int BITOFFSET_PSEUDORANGE_LONO_CORRECTION = 1;
	public static final int BITCOUNT_PSEUDORANGE_LONO_CORRECTION = 3;

	public static final int BITOFFSET_RTK_ASSIST = 4;
	public static final int BITOFFSET_ANTENNA_WARNING = 5;
	public static final int BITOFFSET_TERRAIN_COMPENSATION = 7;

	private byte bits;

	public ExtendedSolutionStatus(byte bits)
	{
		this.bits = bits;
	}

	public boolean getSolutionVerified()
	{
		return (this.bits & (1 << BITOFFSET_SOLUTION_VERIFIED)) != 0;
	}

	public PseudoRangeIonoCorrection getPseudoIonoCorrection()
	{
		// Shifting by 1 and masking with (1 << 3) - 1 = 7 keeps bits 1 to 3; for bits 0b00000110
		// this yields 3, MultiFrequencyComputed. The sign extension of a negative byte on the
		// shift is discarded by the mask.
		return PseudoRangeIonoCorrection.fromByte((byte)((this.bits >> BITOFFSET_PSEUDORANGE_LONO_CORRECTION) & ((1 << BITCOUNT_PSEUDORANGE_LONO_CORRECTION) - 1)));
	}

	public boolean getRTKAssistFlag()
	{
		return (this.bits & (1 << BITOFFSET_RTK_ASSIST)) != 0;
	}

	public boolean getHasAntennaWarning()
	{
		return (this.bits & (1 << BITOFFSET_ANTENNA_WARNING)) != 0;
	}

	public boolean getTerrainCompensationCorrectionsUsed()
	{
		return (this.bits & (1 << BITOFFSET_TERRAIN_COMPENSATION)) != 0;
	}

	public String toString()
	{
		return "Solution verified: " + Boolean.toString(this.getSolutionVerified())
				+ "\nPseudorange correction: " + this.getPseudoIonoCorrection().toString()
				+ "\nRTK Assist: " + Boolean.toString(this.getRTKAssistFlag())
				+ "\nAntenna warning: " + Boolean.toString(this.getHasAntennaWarning())
				+ "\nTerrain compensation correction: " + Boolean.toString(this.getTerrainCompensationCorrectionsUsed());
	}

	public enum PseudoRangeIonoCorrection
	{
		UnknownOrDefaultKlobuchar((byte)0),
		KlobucharBroadcast((byte)1),
		SBASBroadcast((byte)2),
		MultiFrequencyComputed((byte)3),
		PseudoRangeDifferental((byte)4),
		NovAtelBlendedIono((byte)5);

		public final byte value;
		private PseudoRangeIonoCorrection(byte val)
		{
			this.value = val;
		}

		/**
		 * Linear search over the six constants; codes 6 and 7, which the three-bit field can hold,
		 * throw IllegalStateException.
		 */
		public static PseudoRangeIonoCorrection fromByte(byte val)
		{
			for (PseudoRangeIonoCorrection prc : PseudoRangeIonoCorrection.values())
			{
				if (prc.value == val)
				{
					return prc;
				}
			}
			throw new IllegalStateException("Illegal pseudo range lono correction constant!");
		}
	}
}
