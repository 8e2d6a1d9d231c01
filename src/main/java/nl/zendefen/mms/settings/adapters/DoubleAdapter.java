/*
 * Parses decimal text with Double.parseDouble, which throws NumberFormatException on bad input;
 * min, max and step are handed to RangeAdapterBase.
 */
package nl.zendefen.mms.settings.adapters;

import nl.zendefen.mms.settings.adapters.base.RangeAdapterBase;

public class DoubleAdapter extends RangeAdapterBase<Double> {

	public DoubleAdapter(double min, double max, double step) {
		super(min, max, step);
	}
	
	public DoubleAdapter unrestricted() {
		// -Double.MAX_VALUE is the lowest finite double; Double.MIN_VALUE would be the smallest
		// positive one.
		return new DoubleAdapter(-Double.MAX_VALUE, Double.MAX_VALUE, 1.0);
	}

	@Override
	public Double valueFromString(String s) {
		return Double.parseDouble(s);
	}

}
