/*
 * Adds add, remove and clear on top of the read-only collection contract.
 */
package nl.zendefen.core.collections;

public interface ICollection<TVal> extends IReadOnlyCollection<TVal> {

    boolean add(TVal value);
    
    boolean remove(TVal value);
    
    void clear();
    
}
