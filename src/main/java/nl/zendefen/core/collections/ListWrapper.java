/*
 * Wraps a List so it serves both as a mutable collection and as a read-only collection indexed by
 * position, where key i maps to list.get(i). Every operation reads the wrapped list directly, so
 * changes made through getList or by other holders of the list show up here at once.
 */
package nl.zendefen.core.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ListWrapper<TVal> implements ICollection<TVal>, IReadOnlyIndexedCollection<Integer, TVal> {

    // ------------------- Fields -------------------------------------------------------

    private List<TVal> list;

    // ------------------- Constructors ---------------------------------------------------

    public ListWrapper(List<TVal> list) {
        this.list = Objects.requireNonNull(list);
    }
    
    public ListWrapper() {
        this(new ArrayList<TVal>());
    }
    
    // ------------------- IReadOnlyCollection implementation -----------------------------------------------------

    @Override
    public int getSize() {
    	return list.size();
    }
    
    @Override
    public Iterator<TVal> iterator() {
        return this.list.iterator();
    }
    
    // ------------------- ICollection implementation -----------------------------------------------------

    @Override
    public boolean add(TVal value) {
    	return list.add(value);
    }
    
    @Override
    public boolean remove(TVal value) {
    	return list.remove(value);
    }
    
    @Override
    public void clear() {
    	list.clear();
    }

    // ------------------- Additional methods ---------------------------------------------------------------------

    public List<TVal> getList() {
    	return this.list;
    }
    
    // ------------------- IReadOnlyIndexedCollection implementation ------------------------------------------------------------
    
    @Override
	public boolean containsKey(Integer key) {
		// Any key from 0 up to but not including the current size counts as present; for a list of 3,
		// keys 0, 1 and 2 give true and 3 or -1 give false.
		return key >= 0 && list.size() > key;
	}
    
    @Override
    public TVal getByKey(Integer key) {
    	return list.get(key);
    }

	@Override
	public Iterable<Integer> getKeys() {
		// The size is captured now, so the returned key list stays 0 to count-1 even if the list
		// later grows or shrinks; no indexes are stored, get produces each one on demand.
		final int count = list.size();
		return new AbstractList<Integer>(){
			@Override
			public int size(){
				return count;
			}
			@Override
			public Integer get(int index) {
				return index;
			}
		};
	}
	
	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}
}
