/*
 * Read-only view of an identified value with its timestamps and set state.
 */
package nl.zendefen.core.timing;

public interface ITimedValue {
    String getId();
    TimestampCollection getTimestamps();
    boolean isSet();
    Object getValue();
}
