/*
 * Parses text with Long.parseLong, which throws NumberFormatException on bad input; min, max and
 * step are handed to RangeAdapterBase.
 */
package nl.zendefen.mms.settings.adapters;

import nl.zendefen.mms.settings.adapters.base.RangeAdapterBase;

public class LongAdapter extends RangeAdapterBase<Long> {

	public LongAdapter(long min, long max, long step) {
		super(min, max, step);
	}
	
	public LongAdapter unrestricted() {
		// Spans every long value with step 1.
		return new LongAdapter(Long.MIN_VALUE, Long.MAX_VALUE, 1);
	}

	@Override
	public Long valueFromString(String s) {
		return Long.parseLong(s);
	}

}
