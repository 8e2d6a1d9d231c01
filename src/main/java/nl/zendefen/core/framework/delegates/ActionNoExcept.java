/*
 * A no-argument callback that declares no checked exceptions.
 */
package nl.zendefen.core.framework.delegates;

/**
 * Delegate that defines method interface where no exception is thrown
 */
public interface ActionNoExcept {
	void invoke();
}
