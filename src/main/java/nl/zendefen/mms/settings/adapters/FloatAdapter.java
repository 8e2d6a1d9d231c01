package nl.zendefen.mms.settings.adapters;

import nl.zendefen.mms.settings.adapters.base.RangeAdapterBase;

/**
 * Parses text with Float.parseFloat, which throws NumberFormatException on bad input; min, max and
 * step are handed to RangeAdapterBase.
 */
public class FloatAdapter extends RangeAdapterBase<Float> {

	public FloatAdapter(float min, float max, float step) {
		super(min, max, step);
	}
	
	public FloatAdapter unrestricted() {
		// -Float.MAX_VALUE is the lowest finite float; Float.MIN_VALUE would be the smallest
		// positive one.
		return new FloatAdapter(-Float.MAX_VALUE, Float.MAX_VALUE, 1.0f);
	}

	@Override
	public Float valueFromString(String s) {
		return Float.parseFloat(s);
	}

}
