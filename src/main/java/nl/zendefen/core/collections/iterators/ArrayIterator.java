/*
 * Iterates the half-open range from index_start up to index_end of an array without copying it;
 * both bounds are checked once in the constructor.
 */
package nl.zendefen.core.collections.iterators;

import java.util.Iterator;
import java.util.Objects;

public class ArrayIterator<T> implements Iterator<T> {

	private int index_curr = 0;
	private final T[] arr;
	private final int index_start;
	private final int index_end; // One past end: array is from index_start to including index_end - 1

	public ArrayIterator(T[] arr, int index_start, int index_end) {
		Objects.requireNonNull(arr);
        if (index_start < 0 || index_start > arr.length) {
        	throw new IllegalArgumentException("Start index out of range!");
		}
		
		// An empty range is allowed; for an array of length 5, start 5 and end 5 pass and hasNext
		// is false at once.
		if (index_end < index_start || index_end > arr.length) {
        	throw new IllegalArgumentException("End index out of range!");
        }
		
        this.arr = arr;
		this.index_start = index_start;
		this.index_end = index_end;
		this.index_curr = index_start;
	}

	public ArrayIterator(T[] arr) {
		this(arr, 0, Objects.requireNonNull(arr).length);
	}

	@Override
	public boolean hasNext() {
		return index_curr < index_end;
	}

	@Override
	public T next() {
		// Post-increment returns the current element and advances to the next one.
		return arr[index_curr++];
	}
}
