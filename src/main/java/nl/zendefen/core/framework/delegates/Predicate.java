/*
 * A boolean test on one argument that declares no checked exceptions.
 */
package nl.zendefen.core.framework.delegates;

/**
 * Interface that wraps an operation that accepts an argument and returns a boolean,
 * such as a predicate
 * @param <T>
 */
public interface Predicate<T> {
	boolean test(T arg);
}
