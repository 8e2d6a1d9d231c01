/*
 * Declares an empty final class with no fields or methods.
 */
package nl.zendefen.core.timing;

public final class UtcTime$$ExternalSyntheticBackport0 {
}
