/*
 * Concurrent linked queue with an optional cap on its length, enforced in add. A negative maximum,
 * the default, means unbounded; otherwise a full queue either rejects the new element or drops
 * elements from the head until there is room.
 */
package nl.zendefen.core.collections;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MaxSizeConcurrentLinkedQueue<T> extends ConcurrentLinkedQueue<T> {

    private int maxItems;
    private boolean removeOldest;

    public MaxSizeConcurrentLinkedQueue(int maxItems, boolean removeOldest) {
        super();
        this.maxItems = maxItems;
        this.removeOldest = removeOldest;
    }

    public MaxSizeConcurrentLinkedQueue() {
        this(-1, false);
    }

    public MaxSizeConcurrentLinkedQueue(Collection<T> collection, int maxItems, boolean removeOldest) {
        super(collection);
        this.maxItems = maxItems;
        this.removeOldest = removeOldest;
    }

    public MaxSizeConcurrentLinkedQueue(Collection<T> collection) {
        this(collection, -1, false);
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public boolean getRemoveOldest() {
        return removeOldest;
    }

    public void setRemoveOldest(boolean removeOldest) {
        this.removeOldest = removeOldest;
    }

    @Override
    public synchronized boolean add(T element) {
    	// Read once so the limit cannot change between the check and the trimming loop; the
    	// setters are not synchronized.
    	int max = this.maxItems; // local copy
        if (max >= 0 && super.size() >= max) {
            if (this.removeOldest) {
            	// remove oldest to get back to max size
				while (super.size() >= max && !super.isEmpty()) {
					// Example: max 3 and size 3 removes one head element, leaving 2, then the add
					// brings it back to 3.
					super.remove();
				}
            } else {
            	return false;
            }
        }
        return super.add(element);
    }

}
