/*
 * Three constants naming when output is flushed: always, by count, or by time.
 */
package nl.zendefen.core.io.enums;

public enum AutoFlushMode {
    Always,
    CountBased,
    TimeBased
}
