/*
 * Wraps a Map as a read-only indexed collection: lookups go to the map by key, and iteration walks
 * its values, not its keys. The map is held by reference, so getMap gives callers, including
 * subclasses such as the auto-keyed wrapper, direct write access to the same data.
 */
package nl.zendefen.core.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class MapWrapper<TKey, TValue> implements IReadOnlyIndexedCollection<TKey, TValue> {

    private Map<TKey, TValue> map;

    public MapWrapper(Map<TKey, TValue> map) {
        this.map = Objects.requireNonNull(map);
    }
    
    /**
     * Copies every key/value pair of another indexed collection into a new HashMap, so later
     * changes to the source are not reflected here.
     */
    public MapWrapper(IReadOnlyIndexedCollection<TKey, TValue> otherCollection) {
        Objects.requireNonNull(otherCollection);
        this.map = new HashMap<>();
        for (TKey key : otherCollection.getKeys()) {
        	map.put(key, otherCollection.getByKey(key));
		}
    }

    public MapWrapper() {
        this(new HashMap<TKey, TValue>());
    }

    @Override
    public int getSize() {
        return this.map.size();
    }
    
    @Override
    public boolean isEmpty() {
    	return map.isEmpty();
    }

    @Deprecated
    public Map<TKey, TValue> getMap() {
        return map;
    }

    // ------------------- IReadOnlyIndexedCollection implementation ------------------------------------------------------------

    @Override
	public boolean containsKey(TKey key) {
		return map.containsKey(key);
	}
    
    @Override
    public TValue getByKey(TKey key) {
        return map.get(key);
    }

	@Override
	public Iterable<TKey> getKeys() {
		return map.keySet();
	}

	// ------------------- IReadOnlyCollection implementation ----------------------------------------------------------------
	
    @Override
    public Iterator<TValue> iterator() {
        return map.values().iterator();
    }
}
