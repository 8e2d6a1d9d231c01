/*
 * A single yes-or-no decision on whether an item may pass.
 */
package nl.zendefen.core.framework.filters;

/**
 * Interface that needs to be implemented in order to build a filter
 * @param <T>
 */
public interface IFilter<T> {
	boolean isAllowed(T item);
}
