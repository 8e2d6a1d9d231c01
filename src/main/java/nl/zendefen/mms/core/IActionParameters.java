package nl.zendefen.mms.core;

import nl.zendefen.core.framework.IIdentifyable;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;

/**
 * The parameters of a MMS action.
 */
public interface IActionParameters extends IIdentifyable<String> {
    /**
     * Gets the human readable name of this action.
     */
    String getDisplayName();

    /**
     * Gets the human readable description of this action.
     */
    String getDescription();

    /**
     * Gets the datatype of the action.
     */
    ActionType getType();

    /**
     * Gets the extended format of the action.
     */
    ActionDataFormat getFormat();

    /**
     * Gets whether the user should be prompted to confirm the action,
     * before execution.
     */
    boolean getShouldConfirm();

    /**
     * For uploads, gets which file extensions are allowed.
     */
    String[] getAllowedUploadExtensions();
}
