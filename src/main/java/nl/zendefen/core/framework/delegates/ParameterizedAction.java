/*
 * A single-argument callback with no result and no checked exceptions.
 */
package nl.zendefen.core.framework.delegates;

public interface ParameterizedAction<T1> {
	void invoke(T1 arg);
}
