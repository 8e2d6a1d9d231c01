/*
 * Iterates the half-open index range from index_start up to index_end of a list by calling get for
 * each position, so the list's elements are not copied.
 */
package nl.zendefen.core.collections.iterators;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ListIterator<T> implements Iterator<T> {

	private int index_curr = 0;
	private final List<T> list;
	private final int index_start;
	private final int index_end; // One past end: list is from index_start to including index_end - 1

	public ListIterator(List<T> list, int index_start, int index_end) {
		this.list = Objects.requireNonNull(list);
		
		// Bounds are checked against the size at construction only; later changes to the list are
		// not rechecked.
		if (index_start < 0 || index_start > list.size()) {
        	throw new IllegalArgumentException("Start index out of range!");
		}
		
		if (index_end < index_start || index_end > list.size()) {
        	throw new IllegalArgumentException("End index out of range!");
        }
        
        this.index_start = index_start;
        this.index_curr = index_start;
        this.index_end = index_end;
	}

	public ListIterator(List<T> list) {
		this(list, 0, Objects.requireNonNull(list).size());
	}

	@Override
	public boolean hasNext() {
		return index_curr < index_end;
	}

	@Override
	public T next() {
		// Each step costs one list.get, which is constant time for an ArrayList but linear for a
		// LinkedList.
		return list.get(index_curr++);
	}
}
