/*
 * Compares two possibly null objects for equality. Identical references, including two nulls, are
 * equal, a single null is unequal, and otherwise the first object's equals method decides.
 */
package nl.zendefen.core.utils;

/**
 * Hosts a number of general utility functions.
 */
public class Utils
{
    private Utils() {}

    /**
     * Checks if two objects are equal based on their {@link Object#equals(Object)} implementation.
     * Also handles the {@code null} case for either of the objects.
     * @param o1 the first object to compare.
     * @param o2 the second object to compare.
     * @param <T> the type of the two objects to compare.
     * @return Whether the two objects are considered equal. Note that {@code null == null} evaluates
     * to {@code true}.
     */
    public static <T> boolean objectsEqual(T o1, T o2)
    {
        if (o1 == o2)
            return true;
        // After the identity check at least one side is non-null, so this returns false exactly
        // when the other side is null.
        if ((o1 == null) || (o2 == null))
            return false;
        return o1.equals(o2);
    }
}
