/*
 * Turns each constant of an enum into a prompt action labelled with the enum's own display name
 * and description, while the id stays the constant's name.
 */
package nl.zendefen.mms.events.enums;

import nl.zendefen.core.framework.IUserInterfaceEnum;
import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;

public class UserInterfaceEnumEvent<T extends Enum<T> & IUserInterfaceEnum<T>>
    extends EnumEventBase<T>
{
    /**
     * Initializes a new MMS event of a given title and Enum containing possible available actions.
     * @param title The title of the event, for display in the GUI.
     * @param enumClass The class that will be introspected for generating a list of available actions.
     * @param timeoutMillis The timeout for the event.
     */
    public UserInterfaceEnumEvent(String title, Class<T> enumClass, long timeoutMillis)
    {
        super(title, enumClass, timeoutMillis);
    }

    @Override
    protected IActionParameters getParametersForMember(T member)
    {
        // The id must remain name(), because promptUser in the base class maps the worker's reply
        // back through Enum.valueOf; the display name and description are read from the constant
        // each time they are asked for, not stored when the action is built.
        return new IActionParameters() {
            @Override
            public String getId() { return member.name(); }

            @Override
            public String getDisplayName() { return member.getDisplayName(); }

            @Override
            public String getDescription() { return member.getDescription(); }

            @Override
            public ActionType getType() { return ActionType.Default; }

            // These actions allow no uploads, have no data format and need no confirmation.
            @Override
            public String[] getAllowedUploadExtensions() { return new String[0]; }

            @Override
            public ActionDataFormat getFormat() { return null; }

            @Override
            public boolean getShouldConfirm() { return false; }
        };
    }
}
