/*
 * Supplies a result and may throw any Exception.
 */
package nl.zendefen.core.framework.delegates;

public interface Function<T> {
	T getResult() throws Exception;
}
