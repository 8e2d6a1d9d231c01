/*
 * Implements IArithmatic for Long with long operators on unboxed values. Overflow wraps, a null
 * argument throws NullPointerException, and a zero divisor throws ArithmeticException.
 */
package nl.zendefen.math;

public class LongArithmatic implements IArithmatic<Long>
{
	@Override
	public Long add(Long val1, Long val2) 
	{
		return val1 + val2;
	}
	
	@Override
	public Long subtract(Long val1, Long val2) 
	{
		return val1 - val2;
	}
	
	@Override
	public Long multiply(Long val1, Long val2) 
	{
		return val1 * val2;
	}
	
	@Override
	public Long divide(Long val1, Long val2) 
	{
		// Truncates toward zero, so -7L/2L is -3.
		return val1 / val2;
	}
	
	@Override
	public Long zero() 
	{
		return 0L;
	}
	
	@Override
	public Long invert(Long val) 
	{
		return -val;
	}

	@Override
	public boolean equals(Long val1, Long val2) 
	{
		return val1.equals(val2);
	}
	
	@Override
	public boolean equalOrGreater(Long val1, Long val2) 
	{
		return val1 >= val2;
	}

	@Override
	public boolean equalOrLess(Long val1, Long val2) 
	{
		return val1 <= val2;
	}

	@Override
	public boolean greater(Long val1, Long val2) 
	{
		return val1 > val2;
	}

	@Override
	public boolean less(Long val1, Long val2) 
	{
		return val1 < val2;
	}

	@Override
	public long toLong(Long val) 
	{
		return val.longValue();
	}

	@Override
	public Long fromLong(long val) 
	{
		return Long.valueOf(val);
	}

	@Override
	public double toDouble(Long val) 
	{
		// Values above 2^53 in magnitude may round: 9007199254740993L becomes 9007199254740992.0.
		return val.doubleValue();
	}
	
	@Override
	public Long fromDouble(double val) 
	{
		// Truncates toward zero, saturates at Long.MIN_VALUE and Long.MAX_VALUE, and maps NaN to
		// 0.
		return (long)val;
	}
}
