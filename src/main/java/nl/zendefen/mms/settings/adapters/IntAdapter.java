/*
 * Parses text with Integer.parseInt, which throws NumberFormatException on non-numeric or
 * out-of-range input; min, max and step are handed to RangeAdapterBase.
 */
package nl.zendefen.mms.settings.adapters;

import nl.zendefen.mms.settings.adapters.base.RangeAdapterBase;

public class IntAdapter extends RangeAdapterBase<Integer> {

	public IntAdapter(int min, int max, int step) {
		super(min, max, step);
	}
	
	public static IntAdapter unrestricted() {
		// Spans every int value with step 1.
		return new IntAdapter(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
	}

	@Override
	public Integer valueFromString(String s) {
		return Integer.parseInt(s);
	}

}
