/*
 * Implements IArithmatic for Float with primitive float operators on unboxed values. A null
 * argument throws NullPointerException, and division by zero gives infinity or NaN.
 */
package nl.zendefen.math;

public class FloatArithmatic implements IArithmatic<Float>
{
	@Override
	public Float add(Float val1, Float val2) 
	{
		return val1 + val2;
	}
	
	@Override
	public Float subtract(Float val1, Float val2) 
	{
		return val1 - val2;
	}
	
	@Override
	public Float multiply(Float val1, Float val2) 
	{
		return val1 * val2;
	}

	@Override
	public Float divide(Float val1, Float val2) 
	{
		return val1 / val2;
	}

	@Override
	public Float zero() 
	{
		return 0.0f;
	}
	
	@Override
	public Float invert(Float val) 
	{
		return -val;
	}

	@Override
	public boolean equals(Float val1, Float val2) 
	{
		// Float.equals treats NaN as equal to itself and 0.0f as different from -0.0f, unlike the
		// comparison methods below.
		return val1.equals(val2);
	}

	@Override
	public boolean equalOrGreater(Float val1, Float val2) 
	{
		return val1 >= val2;
	}
	
	@Override
	public boolean equalOrLess(Float val1, Float val2) 
	{
		return val1 <= val2;
	}

	@Override
	public boolean greater(Float val1, Float val2) 
	{
		return val1 > val2;
	}

	@Override
	public boolean less(Float val1, Float val2) 
	{
		return val1 < val2;
	}

	@Override
	public long toLong(Float val) 
	{
		return val.longValue();
	}

	@Override
	public Float fromLong(long val) 
	{
		// Widening a long to a float can round: 16777217 becomes 16777216.
		return Float.valueOf(val);
	}

	@Override
	public double toDouble(Float val) 
	{
		return val.doubleValue();
	}
	
	@Override
	public Float fromDouble(double val) 
	{
		// The narrowing cast rounds to the nearest float, and values beyond the float range become
		// infinity.
		return (float)val;
	}
}
