/*
 * A no-argument callback whose thrown exception type is a type parameter.
 */
package nl.zendefen.core.framework.delegates;

/**
 *
 * @param <TEx> Exception type that is thrown
 */
public interface ActionExcept<TEx extends Throwable> {
	void invoke() throws TEx;
}
