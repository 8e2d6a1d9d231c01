/*
 * Abstracts arithmetic, ordering and conversion over a boxed number type T, so generic code can
 * use zero, negation through invert, and round trips through long or double. Each implementation
 * decides how overflow and rounding behave.
 */
package nl.zendefen.math;

public interface IArithmatic<T> 
{
	public T add(T val1, T val2);
	public T subtract(T val1, T val2);
	public T multiply(T val1, T val2);
	public T divide(T val1, T val2);
	public T zero();
	public T invert(T val);
	
	public boolean equals(T val1, T val2);
	public boolean equalOrGreater(T val1, T val2);
	public boolean equalOrLess(T val1, T val2);
	
	public boolean greater(T val1, T val2);
	public boolean less(T val1, T val2);
	
	public long toLong(T val);
	public T fromLong(long val);
	
	public double toDouble(T val);
	public T fromDouble(double val);
}
