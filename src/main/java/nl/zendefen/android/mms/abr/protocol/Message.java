/*
 * Wraps an Android Intent and keeps every message field as an extra inside it, so the Intent
 * itself is the message and no other state is held. The static build methods create a Message
 * through the full constructor, which writes type, client ID, message ID and flags in turn. They
 * then add an event name and event data where the kind of message needs them. Every getter goes
 * through getValue, which returns null when the Intent has no extras or lacks the key, so a
 * missing field is told apart from a stored zero. Setters overwrite the extra stored under the
 * same key, so only the last value written is kept.
 */
package nl.zendefen.android.mms.abr.protocol;

import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Model for a MMS message which can be used to send events to connected MMS clients and servers
 * on the Android platform.
 */
@SuppressWarnings("unused")
public class Message {

    /**
     * Constant used as a key for the message type value
     */
    public static final String FIELDNAME_MESSAGE_TYPE = "message_type";

    /**
     * The client ID field name key
     */
    public static final String FIELDNAME_CLIENT_ID = "client_id";
    /**
     * The message ID field name key
     */
    public static final String FIELDNAME_MESSAGE_ID = "message_id";
    /**
     * The message package_name field name key
     */
    public static final String FIELDNAME_PACKAGE_NAME = "src_package_name";
    /**
     * The message flag field name key
     */
    public static final String FIELDNAME_MESSAGE_FLAGS = "message_flags";
    /**
     * The event name field name key
     */
    public static final String FIELDNAME_EVENT_NAME = "event_name";
    /**
     * The event data field name key
     */
    public static final String FIELDNAME_EVENT_DATA = "event_data";
    /**
     * The event namespace field name key
     */
    public static final String FIELDNAME_EVENT_NAMESPACE = "event_namespace";

    // The intent for this message (used as the underlying way to store our message data)
    @NotNull
    private final Intent intent;

    /**
     * Constructs an MMS message instance by providing the backing android intent.
     *
     * @param intent The intent with which the message will be initialized
     */
    public Message(
            @NotNull final Intent intent
    ) {
        // Keeps the caller's Intent reference itself, so every setter below writes into that same
        // Intent and the changes are visible to anyone else holding it.
        this.intent = Objects.requireNonNull(intent);
    }

    /**
     * Constructs an MMS message with the given type, identifiers and flags.
     *
     * @param intent  The intent backing this message for transmission accross Android broadcasts
     * @param type    The type of the message
     * @param client_id The ID of the client that sent the message
     * @param id A numeric identifier for this message
     * @param flags A bitwise OR flags enum with message flags
     */
    public Message(
            @NotNull final Intent intent,
            @NotNull final MessageType type,
            final int client_id,
            final int id,
            final int flags
    ) {
        // this(intent) must run first so the intent field is set before the setters write into it;
        // each setter replaces any extra already stored under its key.
        this(intent);
        setType(type);
        setClientID(client_id);
        setId(id);
        setFlags(flags);
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_DELIVER_MESSAGE
     * and no MMS event data.
     *
     * @param intent  The intent backing this message for transmission to any client
     * @param eventName  The name of the event inside the MMS message
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     * @param requestAcknowledgement  Whether the message should ask for an acknowledgement response
     */
    public static Message buildDelivery(
            final Intent intent,
            @NotNull final String eventName,
            final int clientID,
            final int messageID,
            final boolean requestAcknowledgement
    ) {
        Objects.requireNonNull(eventName);
        // Flags become 1, the request-acknowledge bit, when requestAcknowledgement is true and 0
        // otherwise. The null check on the line before runs ahead of the constructor, so a null
        // eventName is rejected before any extra is written.
        final var result = new Message(intent, MessageType.MMS_DELIVER_MESSAGE, clientID, messageID, requestAcknowledgement ? MessageFlags.MESSAGE_FLAG_REQUEST_ACKNOWLEDGE : 0);
        result.setMMSEventId(eventName);
        return result;
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_DELIVER_MESSAGE
     * and the given string as MMS event data.
     *
     * @param intent  The intent backing this message for transmission to any client
     * @param eventName  The name of the event inside the MMS message
     * @param eventData The string data to send as part of the event, may be null
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     * @param requestAcknowledgement  Whether the message should ask for an acknowledgement response
     */
    public static Message buildDelivery(
            final Intent intent,
            @NotNull final String eventName,
            final String eventData,
            final int clientID,
            final int messageID,
            final boolean requestAcknowledgement
    ) {
        Objects.requireNonNull(eventName);
        final var result = buildDelivery(intent, eventName, clientID, messageID, requestAcknowledgement);
        // A null eventData leaves the event_data key absent, so getMMSEventData later returns
        // null. Because String is more specific than Serializable, a call that passes a literal
        // null for eventData resolves to this overload.
        if (eventData != null) result.setMMSEventData(eventData);
        return result;
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_DELIVER_MESSAGE
     * and the given serializable object as MMS event data.
     *
     * @param intent  The intent backing this message for transmission to any client
     * @param eventName  The name of the event inside the MMS message
     * @param eventData A serializable object as data to send as part of the event, may be null
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     * @param requestAcknowledgement  Whether the message should ask for an acknowledgement response
     */
    public static Message buildDelivery(
            final Intent intent,
            @NotNull final String eventName,
            final Serializable eventData,
            final int clientID,
            final int messageID,
            final boolean requestAcknowledgement
    ) {
        // There is no null check on eventName here because the delegated buildDelivery performs
        // it. Arguments typed as String go to the String overload instead, so strings are stored
        // as String extras and other objects through putExtra(String, Serializable).
        final var result = buildDelivery(intent, eventName, clientID, messageID, requestAcknowledgement);
        if (eventData != null) result.setMMSEventData(eventData);
        return result;
    }


    /**
     * Constructs an MMS message with the MessageType set to MMS_ACKNOWLEDGE_MESSAGE
     * and no MMS event data.
     *
     * @param intent  The intent backing this message for transmission to any client
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     */
    public static Message buildAcknowledgement(
            final Intent intent,
            final int clientID,
            final int messageID
    ) {
        // Acknowledgements carry flags 0, so they never ask for a further acknowledgement, and no
        // event name is written.
        return new Message(intent, MessageType.MMS_ACKNOWLEDGE_MESSAGE, clientID, messageID, 0);
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_ACKNOWLEDGE_MESSAGE
     * and the given string as MMS event data.
     *
     * @param intent  The intent backing this message for transmission to any client
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     * @param eventData The string data to send with the acknowledgement, may be null
     */
    public static Message buildAcknowledgement(
            final Intent intent,
            final int clientID,
            final int messageID,
            final String eventData
    ) {
        final var result = buildAcknowledgement(intent, clientID, messageID);
        if (eventData != null) result.setMMSEventData(eventData);
        return result;
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_ACKNOWLEDGE_MESSAGE
     * and the given serializable object as MMS event data.
     *
     * @param intent  The intent backing this message for transmission to any client
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     * @param eventData A serializable object to send with the acknowledgement, may be null
     */
    public static Message buildAcknowledgement(
            final Intent intent,
            final int clientID,
            final int messageID,
            final Serializable eventData
    ) {
        final var result = buildAcknowledgement(intent, clientID, messageID);
        if (eventData != null) result.setMMSEventData(eventData);
        return result;
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_ECHO,
     * which always requests an acknowledgement.
     *
     * @param intent  The intent backing this message for broadcasts
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     */
    public static Message buildEcho(
            final Intent intent,
            final int clientID,
            final int messageID
    ) {
        // Flags are fixed at 1, the request-acknowledge bit, and there is no parameter to turn it
        // off.
        return new Message(intent, MessageType.MMS_ECHO, clientID, messageID, MessageFlags.MESSAGE_FLAG_REQUEST_ACKNOWLEDGE);
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_HI.
     *
     * @param intent  The intent backing this message for broadcasts
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     * @param noAcknowledgement Whether the message should not ask for an acknowledgement response
     */
    public static Message buildHi(
            final Intent intent,
            final int clientID,
            final int messageID,
            final boolean noAcknowledgement
    ) {
        // The flag is the inverse of the parameter: noAcknowledgement false gives flags 1, and
        // true gives flags 0. buildBye below uses the same rule.
        return new Message(intent, MessageType.MMS_HI, clientID, messageID, !noAcknowledgement ? MessageFlags.MESSAGE_FLAG_REQUEST_ACKNOWLEDGE : 0);
    }

    /**
     * Constructs an MMS message with the MessageType set to MMS_BYE.
     *
     * @param intent  The intent backing this message for broadcasts
     * @param clientID  An identifier for the client
     * @param messageID An identifier for the message
     * @param noAcknowledgement Whether the message should not ask for an acknowledgement response
     */
    public static Message buildBye(
            final Intent intent,
            final int clientID,
            final int messageID,
            final boolean noAcknowledgement
    ) {
        return new Message(intent, MessageType.MMS_BYE, clientID, messageID, !noAcknowledgement ? MessageFlags.MESSAGE_FLAG_REQUEST_ACKNOWLEDGE : 0);
    }

    // Internal getter interface
    private interface Getter<T> {
        /**
         * Fits method references such as Bundle::getString and Bundle::get; Bundle::getInt also
         * fits because its int result is boxed to Integer.
         */
        T get(Bundle bundle, String fieldName);
    }
    // Utility method to lazily retrieve and convert values from the backing bundle
    @Nullable
    private <T> T getValue(final String fieldName, final Getter<T> getter) {
        // Reads the extras at call time, so a getter reflects the latest setter call and any
        // change made to the Intent elsewhere.
        final Bundle bundle = intent.getExtras();
        //noinspection ConstantConditions
        if (bundle == null) return null;
        // Checking the key first is what lets the Integer getters return null for an unset field,
        // instead of the 0 that Bundle.getInt gives for a missing key.
        if (!bundle.containsKey(fieldName)) return null;
        return getter.get(bundle, fieldName);
    }

    /**
     * Gets the type of event that the message represents
     */
    @NotNull
    public MessageType getType() {
        // An absent type reaches MessageType.fromString as null and makes it throw
        // NullPointerException. A stored string that matches no type makes it throw
        // IllegalArgumentException, so this never returns null but can throw.
        return MessageType.fromString(getValue(FIELDNAME_MESSAGE_TYPE, Bundle::getString));
    }

    /**
     * Sets the type of event that the message represents
     */
    public void setType(@NotNull MessageType messageType) {
        Objects.requireNonNull(messageType);
        // Stores the lowercase wire string, for example "mms_echo", rather than the constant name;
        // getType maps it back through fromString.
        intent.putExtra(FIELDNAME_MESSAGE_TYPE, messageType.value);
    }

    /**
     * Gets the client ID of this message
     */
    @Nullable
    public Integer getClientID() {
        return getValue(FIELDNAME_CLIENT_ID, Bundle::getInt);
    }

    /**
     * Sets the client ID of this message
     */
    public void setClientID(int clientID) {
        intent.putExtra(FIELDNAME_CLIENT_ID, clientID);
    }

    /**
     * Gets the name of the source android package
     */
    @Nullable
    public String getSourcePackageId() {
        return getValue(FIELDNAME_PACKAGE_NAME, Bundle::getString);
    }

    /**
     * Sets the name of the source android package
     */
    public void setSourcePackageId(@NotNull String packageId) {
        intent.putExtra(FIELDNAME_PACKAGE_NAME, packageId);
    }

    /**
     * Gets the ID of this message
     */
    @Nullable
    public Integer getId() {
        return getValue(FIELDNAME_MESSAGE_ID, Bundle::getInt);
    }

    /**
     * Sets the ID of this message
     */
    public void setId(int id) {
        intent.putExtra(FIELDNAME_MESSAGE_ID, id);
    }

    /**
     * Gets the bitwise flags of this message
     */
    @Nullable
    public Integer getFlags() {
        return getValue(FIELDNAME_MESSAGE_FLAGS, Bundle::getInt);
    }

    /**
     * Sets the bitwise flags of this message
     */
    public void setFlags(int flags) {
        intent.putExtra(FIELDNAME_MESSAGE_FLAGS, flags);
    }

    /**
     * Gets the name of this MMS event
     */
    @Nullable
    public String getMMSEventId() {
        return getValue(FIELDNAME_EVENT_NAME, Bundle::getString);
    }

    /**
     * Sets the name of this MMS event
     */
    public void setMMSEventId(@NotNull String mmsEventName) {
        Objects.requireNonNull(mmsEventName);
        intent.putExtra(FIELDNAME_EVENT_NAME, mmsEventName);
    }

    /**
     * Gets the object sent with this MMS event (as is)
     */
    @Nullable
    public Object getMMSEventData() {
        // Returns whatever object is stored under event_data: a String or a Serializable,
        // depending on which setMMSEventData overload wrote it. Callers must check the type
        // themselves.
        return getValue(FIELDNAME_EVENT_DATA, Bundle::get);
    }

    /**
     * Sets the serializable data that should be sent with this MMS event
     */
    public void setMMSEventData(@NotNull Serializable mmsEventData) {
        Objects.requireNonNull(mmsEventData);
        intent.putExtra(FIELDNAME_EVENT_DATA, mmsEventData);
    }

    /**
     * Sets the string data that should be sent with this MMS event
     */
    public void setMMSEventData(@NotNull String mmsEventData) {
        Objects.requireNonNull(mmsEventData);
        // For any argument typed as String, overload resolution picks this method, so the text is
        // stored as a String extra rather than as a serialized object.
        intent.putExtra(FIELDNAME_EVENT_DATA, mmsEventData);
    }

    /**
     * Gets the namespace of this MMS event
     */
    @Nullable
    public String getMMSEventNamespace() {
        return getValue(FIELDNAME_EVENT_NAMESPACE, Bundle::getString);
    }

    /**
     * Sets the namespace of this MMS event
     */
    public void setMMSEventNamespace(@NotNull String mmsEventNamespace) {
        // Only this setter writes the namespace, and none of the build methods call it, so the
        // namespace is null unless set explicitly.
        intent.putExtra(FIELDNAME_EVENT_NAMESPACE, mmsEventNamespace);
    }
}
