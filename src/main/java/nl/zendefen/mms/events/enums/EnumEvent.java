/*
 * Turns each constant of an enum into a default prompt action whose id, display name and
 * description are all the constant's name, so the user sees the raw constant names.
 */
package nl.zendefen.mms.events.enums;

import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;

public class EnumEvent<TEnum extends Enum<TEnum>>
    extends EnumEventBase<TEnum>
{
    /**
     * Initializes a new MMS event of a given title and Enum containing possible available actions.
     * @param title The title of the event, for display in the GUI.
     * @param enumClass The class that will be introspected for generating a list of available actions.
     * @param timeoutMillis The timeout for the event.
     */
    public EnumEvent(String title, Class<TEnum> enumClass, long timeoutMillis)
    {
        super(title, enumClass, timeoutMillis);
    }

    @Override
    protected IActionParameters getParametersForMember(TEnum member)
    {
        // For a constant RETRY, the action's id, display name and description all read "RETRY";
        // the id must stay name() because promptUser maps the reply back with Enum.valueOf.
        final var name = member.name();

        return new IActionParameters() {
            @Override
            public String getId() { return member.name(); }

            @Override
            public String getDisplayName() { return name; }

            @Override
            public String getDescription() { return name; }

            @Override
            public ActionType getType() { return ActionType.Default; }

            // These actions accept no uploads, carry no data format and need no confirmation.
            @Override
            public String[] getAllowedUploadExtensions() { return new String[0]; }

            @Override
            public ActionDataFormat getFormat() { return null; }

            @Override
            public boolean getShouldConfirm() { return false; }
        };
    }
}
