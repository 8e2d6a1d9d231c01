/*
 * Whether a filter's condition must hold, or must fail, for an object to pass.
 */
package nl.zendefen.core.framework.filters;

/**
 * Represents the enumeration of different applicable filters
 */
public enum FilterType {
	REQUIRE, DENY
}
