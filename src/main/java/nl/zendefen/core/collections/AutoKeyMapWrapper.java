/*
 * Stores values in a map keyed by each value's own getId result, so callers add and remove values
 * without naming keys, while reads come from the inherited MapWrapper methods.
 */
package nl.zendefen.core.collections;

import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.framework.IIdentifyable;

public class AutoKeyMapWrapper<TKey, TVal extends IIdentifyable<TKey>> extends MapWrapper<TKey, TVal> implements ICollection<TVal> {

    public AutoKeyMapWrapper(Map<TKey, TVal> map) {
        super(map);
    }

    /**
     * Relies on the implicit super() call, which gives MapWrapper a fresh HashMap.
     */
    public AutoKeyMapWrapper() {
    }

    @Override
    public boolean add(TVal identifyable) {
        Objects.requireNonNull(identifyable);
        TKey key = identifyable.getId();
        // An existing entry with the same id is overwritten, so add always reports true.
        super.getMap().put(key, identifyable);
        return true;
    }

    @Override
    public boolean remove(TVal identifyable) {
        Objects.requireNonNull(identifyable);
        TKey key = identifyable.getId();
        Map<TKey, TVal> map = super.getMap();
        // Only the exact instance stored under the id is removed; an equal but distinct object
        // leaves the map unchanged and yields false.
        if (!map.containsKey(key)) {
            return false;
        } else if (map.get(key) != identifyable) { // key in map with different value
            return false;
        } else {
            map.remove(key);
            return true;
        }
    }

    @Override
    public void clear() {
        super.getMap().clear();
    }
}
