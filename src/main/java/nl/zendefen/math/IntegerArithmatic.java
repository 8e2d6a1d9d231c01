/*
 * Implements IArithmatic for Integer with int operators on unboxed values. Overflow wraps without
 * warning, and a null argument throws NullPointerException.
 */
package nl.zendefen.math;

public class IntegerArithmatic implements IArithmatic<Integer>
{
	@Override
	public Integer add(Integer val1, Integer val2) 
	{
		return val1 + val2;
	}

	@Override
	public Integer subtract(Integer val1, Integer val2) 
	{
		return val1 - val2;
	}
	
	@Override
	public Integer multiply(Integer val1, Integer val2) 
	{
		return val1 * val2;
	}

	@Override
	public Integer divide(Integer val1, Integer val2) 
	{
		// Truncates toward zero, so -7/2 is -3; a zero divisor throws ArithmeticException.
		return val1 / val2;
	}

	@Override
	public Integer zero() 
	{
		return 0;
	}
	
	@Override
	public Integer invert(Integer val) 
	{
		// Integer.MIN_VALUE negates to itself.
		return -val;
	}

	@Override
	public boolean equals(Integer val1, Integer val2) 
	{
		// Integer.equals compares values, where == on two boxed Integers would compare references.
		return val1.equals(val2);
	}

	@Override
	public boolean equalOrGreater(Integer val1, Integer val2) 
	{
		return val1 >= val2;
	}
	
	@Override
	public boolean equalOrLess(Integer val1, Integer val2) 
	{
		return val1 <= val2;
	}

	@Override
	public boolean greater(Integer val1, Integer val2) 
	{
		return val1 > val2;
	}

	@Override
	public boolean less(Integer val1, Integer val2) 
	{
		return val1 < val2;
	}

	@Override
	public long toLong(Integer val) 
	{
		return val.longValue();
	}

	@Override
	public Integer fromLong(long val) 
	{
		// Keeps only the low 32 bits: 4294967297L becomes 1.
		return (int)val;
	}

	@Override
	public double toDouble(Integer val) 
	{
		return (double)val;
	}
	
	@Override
	public Integer fromDouble(double val) 
	{
		// Truncates toward zero, saturates at the int range, and maps NaN to 0.
		return (int)val;
	}
}
