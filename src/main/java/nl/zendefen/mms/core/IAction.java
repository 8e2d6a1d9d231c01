package nl.zendefen.mms.core;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;

/**
 * MMS action, based on the IActionParameters interface.
 */
public interface IAction extends IActionParameters {
    /**
     * Executes the action.
     */
    void execute(IReadOnlyIndexedCollection<String, Object> args);
}
