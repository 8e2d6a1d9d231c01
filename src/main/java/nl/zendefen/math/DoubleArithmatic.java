/*
 * Implements IArithmatic for Double by unboxing and using primitive double operators. A null
 * argument therefore throws NullPointerException, and division by zero gives infinity or NaN
 * instead of throwing.
 */
package nl.zendefen.math;

public class DoubleArithmatic implements IArithmatic<Double>
{
	@Override
	public Double add(Double val1, Double val2) 
	{
		return val1 + val2;
	}
	
	@Override
	public Double subtract(Double val1, Double val2) 
	{
		return val1 - val2;
	}
	
	@Override
	public Double multiply(Double val1, Double val2) 
	{
		return val1 * val2;
	}
	
	@Override
	public Double divide(Double val1, Double val2) 
	{
		return val1 / val2;
	}
	
	@Override
	public Double zero() 
	{
		return 0.0d;
	}
	
	@Override
	public Double invert(Double val) 
	{
		// This is negation, not a reciprocal: invert(2.0) is -2.0.
		return -val;
	}

	@Override
	public boolean equals(Double val1, Double val2) 
	{
		// Double.equals treats NaN as equal to itself and 0.0 as different from -0.0. The ordering
		// methods below use primitive comparisons, where any comparison with NaN is false.
		return val1.equals(val2);
	}
	
	@Override
	public boolean equalOrGreater(Double val1, Double val2) 
	{
		return val1 >= val2;
	}

	@Override
	public boolean equalOrLess(Double val1, Double val2) 
	{
		return val1 <= val2;
	}

	@Override
	public boolean greater(Double val1, Double val2) 
	{
		return val1 > val2;
	}

	@Override
	public boolean less(Double val1, Double val2) 
	{
		return val1 < val2;
	}

	@Override
	public long toLong(Double val) 
	{
		// Truncates toward zero, saturates at the long range, and maps NaN to 0.
		return val.longValue();
	}

	@Override
	public Double fromLong(long val) 
	{	
		return Double.valueOf(val);
	}

	@Override
	public double toDouble(Double val) 
	{
		return val.doubleValue();
	}

	@Override
	public Double fromDouble(double val) 
	{
		return val;
	}
}
