/*
 * An action that runs a callback when the hub invokes it, either a plain Runnable or a Consumer of
 * the invocation's arguments with their values as strings. It is a default-type action without an
 * upload format; setShouldConfirm asks the hub to confirm it with the user first.
 */
package nl.zendefen.mms.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;

/**
 * Each invocation hands the callback a new string map built from the arguments it receives.
 */
public class CallbackAction implements IAction {
    private final String id;
    private final String display_name;
    private final String description;
    private final Consumer<IReadOnlyIndexedCollection<String, String>> callback;
    /**
     * Starts as false, so the hub runs the action without asking for confirmation until
     * setShouldConfirm(true) is called.
     */
    private boolean should_confirm = false;

    public CallbackAction(String id, String displayName, String description, Runnable callback) {
        // The lambda ignores the arguments it is given.
        this(id, displayName, description, args -> callback.run());
        // The check has to come after this(...), which Java requires to be the first statement;
        // without it a null Runnable would only fail later, inside execute.
        Objects.requireNonNull(callback);
    }

    public CallbackAction(String id, String displayName, String description, Consumer<IReadOnlyIndexedCollection<String, String>> callback) {
        this.id = Objects.requireNonNull(id);
        this.display_name = Objects.requireNonNull(displayName);
        // The description is the only constructor value allowed to be null.
        this.description = description;
        this.callback = Objects.requireNonNull(callback);
    }

    @Override
    public void execute(IReadOnlyIndexedCollection<String, Object> args) {
        // A null args collection yields an empty map, so the callback always receives a
        // collection.
        Map<String, String> strings = new HashMap<>();
        if (args != null) {
            for (String key : args.getKeys()) {
                Object value = args.getByKey(key);
                // Null values stay null rather than becoming "null"; anything else is turned into
                // text with String.valueOf, so an Integer 5 becomes "5".
                strings.put(key, value == null ? null : String.valueOf(value));
            }
        }
        callback.accept(new MapWrapper<>(strings));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return display_name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ActionType getType() {
        return ActionType.Default;
    }

    @Override
    public ActionDataFormat getFormat() {
        return null;
    }

    @Override
    public boolean getShouldConfirm() {
        return should_confirm;
    }

    public void setShouldConfirm(boolean value) {
        should_confirm = value;
    }

    @Override
    public String[] getAllowedUploadExtensions() {
        return null;
    }
}
