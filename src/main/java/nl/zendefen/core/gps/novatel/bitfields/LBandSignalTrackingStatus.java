/*
 * Decodes an int tracking-status word: a two-bit tracking state in bits 0 and 1 plus single-bit
 * lock, warning and error flags at bits 6, 7, 8, 9 and 15. Bits between and above these are
 * ignored by every getter.
 */
package nl.zendefen.core.gps.novatel.bitfields;

public class LBandSignalTrackingStatus
{
	public static final int BITOFFSET_TRACKING_STATE = 0;
	public static final int BITCOUNT_TRACKING_STATE = 2;
	public static final int BITOFFSET_TIMING_LOCK = 6;
	public static final int BITOFFSET_PHASE_LOCKED = 7;
	public static final int BITOFFSET_DC_OFFSET_UNLOCKED = 8;
	public static final int BITOFFSET_AGC_UNLOCKED = 9;
	public static final int BITOFFSET_ERROR = 15;

	public final int value;

	public LBandSignalTrackingStatus(int value)
	{
		this.value = value;
	}

	public TrackingState getTrackingState()
	{
		// The mask (1 << 2) - 1 = 3 limits the code to 0 to 3, each of which has a TrackingState
		// constant, so the throw in fromByte is not reached from here; for value 0x0082 the state
		// is 2, Tracking.
		return TrackingState.fromByte((byte)((this.value >> BITOFFSET_TRACKING_STATE) & ((1 << BITCOUNT_TRACKING_STATE) - 1)));
	}

	public boolean hasTimingLock()
	{
		return (this.value & (1 << BITOFFSET_TIMING_LOCK)) != 0;
	}

	public boolean hasPhaseLock()
	{
		return (this.value & (1 << BITOFFSET_PHASE_LOCKED)) != 0;
	}

	public boolean hasDCOffsetWarning()
	{
		return (this.value & (1 << BITOFFSET_DC_OFFSET_UNLOCKED)) != 0;
	}

	public boolean hasAGCWarning()
	{
		return (this.value & (1 << BITOFFSET_AGC_UNLOCKED)) != 0;
	}

	public boolean hasError()
	{
		return (this.value & (1 << BITOFFSET_ERROR)) != 0;
	}

	public enum TrackingState
	{
		Searching((byte)0),
		PullIn((byte)1),
		Tracking((byte)2),
		Idle((byte)3);

		public final byte value;

		private TrackingState(byte value)
		{
			this.value = value;
		}

		public static TrackingState fromByte(byte val)
		{
			for (TrackingState state : TrackingState.values())
			{
				if (state.value == val)
				{
					return state;
				}
			}

			throw new IllegalArgumentException("Illegal LBandSignalTrackingStatus TrackingState numeric enumerant!");
		}
	}
}
