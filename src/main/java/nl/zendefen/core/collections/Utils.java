/*
 * Static helpers for arrays, maps and membership tests. Array creation goes through
 * java.lang.reflect.Array so generic arrays get a real runtime component type, and the contains
 * overloads compare with equals while a null element matches only a null target.
 */
package nl.zendefen.core.collections;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class Utils {

	/**
	 * Private constructor keeps the class from being instantiated.
	 */
	private Utils() {
	}

	// ------------------- Array functions ----------------------------------------------------

	/**
	 * If offset is zero and length equals the length of the given array, the array itself is returned. Otherwise
	 * an array of fixed 'length' length is returned starting at position 'offset'.
	 * 
	 * @param clazz The class of the generic type argument, this must be specified.
	 * @param arr The source array.
	 * @param offset The offset from were to read data from the given array.
	 * @param length The length of the new array.
	 * @return Either the source array itself, or a new array of the expected length.
	 */
	public static <T> T[] sliceOrSource(Class<T> clazz, T[] arr, int offset, int length) {
		Objects.requireNonNull(arr);
		// Rejects a slice running past the end; for an array of length 10 and offset 4, at most
		// length 6 is allowed.
		if (length > arr.length - offset)
			throw new IllegalArgumentException("Offset/Length out of range!");
		// A whole-array request returns the caller's own array, so writes to the result affect the
		// source.
		if ((offset == 0) && (length == arr.length))
			return arr;
		// clazz supplies the component type, since T is erased at run time.
		T[] result = (T[]) Array.newInstance(clazz, length);
		System.arraycopy(arr, offset, result, 0, length);
		return result;
	}

	/**
	 * Converts a given array to a string.
	 * 
	 * @param arr The data array.
	 * @param separator The separator to separate the elements of the array.
	 * @return A string representing the array.
	 */
	public static <T> String arrayToString(T[] arr, String separator) {
		if (arr == null)
			return "NULL";
		// Null elements and a null array both print as NULL; for {1, null} with separator ", " the
		// result is [1, NULL].
		return "[" + String.join(separator, Arrays.stream(arr)
				.map((x) -> x != null ? x.toString() : "NULL").toArray(String[]::new)) + "]";
	}

	/**
	 * Converts a given array to a string.
	 * 
	 * @param arr The data array.
	 * @return A string representing the array.
	 */
	public static <T> String arrayToString(T[] arr) {
		return arrayToString(arr, ", ");
	}

	// ------------------- Methods to get the hashmap that is best suited for a particular map ---------------

	public static <TKey, TValue> HashMap<TKey, TValue> hashMapFromMap(Map<TKey, TValue> map) {
		// An existing HashMap, including a subclass such as LinkedHashMap, is returned as is and
		// so shared with the caller; any other map is copied.
		return map instanceof HashMap ? (HashMap<TKey, TValue>) map
				: new HashMap<TKey, TValue>(map);
	}

	/**
	 * Creates an array of the given length and initializes the array with the given value.
	 * 
	 * @param length The length of the array
	 * @param value The value to initialize the array with.
	 * @return The newly created array.
	 */
	public static <T> T[] newArray(int length, Class<T> clazz, T value) {
		T[] result = (T[]) Array.newInstance(clazz, length);
		// Every slot holds the same reference, not copies of value.
		for (int i = 0; i < length; i++)
			result[i] = value;
		return result;
	}

	/**
	 * Creates an array of the given length and initializes the array with the given value. The class element of the array
	 * is set to the value's class.
	 * 
	 * @param length The length of the array
	 * @param value The value to initialize the array with..
	 * @return The newly created array.
	 */
	public static <T> T[] newArray(int length, T value) {
		Objects.requireNonNull(value);
		// The component type is the value's runtime class, so later storing an instance of a
		// sibling subtype throws ArrayStoreException.
		T[] result = (T[]) Array.newInstance(value.getClass(), length);
		for (int i = 0; i < length; i++)
			result[i] = value;
		return result;
	}

	public static <T> boolean contains(T[] arr, T obj) {
		Objects.requireNonNull(arr);
		for (T element : arr) {
			if (element != null ? element.equals(obj) : obj == null)
				return true;
		}
		return false;
	}

	public static boolean contains(char[] arr, char c) {
		Objects.requireNonNull(arr);
		for (char _c : arr) {
			if (c == _c)
				return true;
		}
		return false;
	}

	public static boolean contains(Iterable<?> iterable, Object obj) {
		Objects.requireNonNull(iterable);
		Iterator<?> iterator = iterable.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			if (element != null ? element.equals(obj) : obj == null)
				return true;
		}
		return false;
	}
}
