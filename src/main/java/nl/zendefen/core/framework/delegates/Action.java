/*
 * A no-argument callback that may throw Exception; wrapExcept adapts it to the generic
 * ActionExcept form.
 */
package nl.zendefen.core.framework.delegates;

/**
 * Delegate for parameterless functions that have no return value; used for lambda expressions to simplify management
 */
public interface Action {
	void invoke() throws Exception;

	default ActionExcept<Exception> wrapExcept() {
		return () -> Action.this.invoke();
	}
}
