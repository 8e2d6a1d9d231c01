/*
 * Lists the message kinds together with the lowercase string each is stored as in a Message's
 * message_type extra. Message.setType writes that string, and Message.getType reads it back
 * through fromString, which scans all constants for a match that ignores case.
 */
package nl.zendefen.android.mms.abr.protocol;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * A MMS message type enum, used as values for {@link Message#FIELDNAME_MESSAGE_TYPE}.
 */
public enum MessageType {

    /**
     * A generic greeting message stating that a particular client has just connected to the broadcaster
     * additionally announcing its own presence to the other clients connected to the broadcaster
     */
    MMS_HI("mms_hi"),

    /**
     * A generic message stating that a particular client is disconnecting from the broadcaster
     */
    MMS_BYE("mms_bye"),

    /**
     * A message demanding a reply from a particular client,
     * which should be transmitted a reply if a client receives this message
     */
    MMS_ECHO("mms_echo"),

    /**
     * A simple MMS message with payload that should be interpreted and then converted into a event
     */
    MMS_DELIVER_MESSAGE("mms_delivery"),

    /**
     * A reply to a delivered event
     */
    MMS_ACKNOWLEDGE_MESSAGE("mms_acknowledge");


    /**
     * The wire form of the type; this value, not name(), is what gets stored and compared.
     */
    @NotNull
    public final String value;

    MessageType(@NotNull String value) {
        this.value = value;
    }

    /**
     * Gets the corresponding message type enum value, matched case-insensitively
     *
     * @throws IllegalArgumentException if no message type matches the given value
     */
    @NotNull
    public static MessageType fromString(@NotNull String value) {
        Objects.requireNonNull(value);
        for(var type : MessageType.values()) {
            // A linear scan over the five constants that ignores case, so both "MMS_HI" and
            // "mms_hi" resolve to MMS_HI.
            if (type.value.equalsIgnoreCase(value)) return type;
        }
        // Strings that match no constant end here instead of producing null.
        throw new IllegalArgumentException("Bad intent MessageType: " + value);
    }

}
