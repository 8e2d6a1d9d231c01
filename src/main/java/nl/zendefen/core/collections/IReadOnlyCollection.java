/*
 * Iterable collection exposing its size; emptiness defaults to a size of zero or less.
 */
package nl.zendefen.core.collections;

public interface IReadOnlyCollection<T> extends Iterable<T> {
    
    default boolean isEmpty() {
    	return getSize() <= 0;
    }
    
    int getSize();
    
}
