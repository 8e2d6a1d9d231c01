/*
 * Lets an enum carry a user-facing name and an optional description; the type bound forces T to be
 * the implementing enum itself.
 */
package nl.zendefen.core.framework;

/**
 * Base interface for enums that should be displayed to the user using a better-suited name
 * @param <T> Enum itself
 */
public interface IUserInterfaceEnum<T extends Enum<T> & IUserInterfaceEnum<T>> {
	/**
	 * Name to refer to item as presented to user in interface
	 * @return Should not be null, but is allowed to be an empty string
	 */
	String getDisplayName();
	/**
	 * Short description of property. May be omitted (null or empty string).
	 * @return
	 */
	String getDescription();

	Class<T> getEnumClass();
}
