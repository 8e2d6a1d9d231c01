/*
 * Stores a recording's label, start timestamp and optional UTC timestamp as entries of one
 * string-keyed map. An instance is either built from values, which requires a label and a
 * timestamp, or wrapped around an existing map, which is checked for those two keys. All getters
 * and setters read and write that map, and equality and hashing use the three values.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An object that keeps track of recording parameters
 *
 */
public class RecordingParameters {
	public static final String KEY_LABEL = "label";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_TIMESTAMP_UTC = "timestamp_utc";

	/**
	 * The only state; every accessor goes through this map, and a UTC timestamp counts as unset
	 * when its key is absent.
	 */
	private final Map<String, Object> data;
	
	/**
	 * Constructs a parameter object that does not yet have a UTC timestamp
	 * @param label Recording label
	 * @param timestamp Recording timestamp
	 * @throws NullPointerException If either parameter is <code>null</code>
	 */
	public RecordingParameters(String label, String timestamp) {
		this(label, timestamp, (String) null);
	}
	
	/**
	 * Constructs a parameter object
	 * @param label Recording label
	 * @param timestamp Recording timestamp
	 * @param utctimestamp UTC timestamp or null
	 * @throws NullPointerException If <code>label</code> or <code>timestamp</code> is <code>null</code>
	 */
	public RecordingParameters(String label, String timestamp, String utctimestamp) {
		// Checked here because the setters below accept null and would store it without complaint.
		Objects.requireNonNull(label);
		Objects.requireNonNull(timestamp);
		this.data = new HashMap<>();
		this.setLabel(label);
		this.setTimestamp(timestamp);
		// A null UTC timestamp removes the key rather than storing null.
		this.setUtcTimestamp(utctimestamp);
	}
	
	public RecordingParameters(Map<String, Object> input) {
		// The map is adopted, not copied, so later setter calls modify the caller's map as well.
		this.data = Objects.requireNonNull(input);
		// Two arguments select the varargs overload, which lists every missing key at once; a map
		// lacking both fails with "RecordingParameters are missing: label, timestamp". A key that
		// is present with a null value passes the check.
		assertHas(KEY_LABEL, KEY_TIMESTAMP);
	}
	
	/**
	 * Throws an exception if the required field is missing
	 * @param key Required field
	 * @throws IllegalArgumentException If the required field is missing
	 */
	private void assertHas(String key) {
		if (!data.containsKey(key)) {
			throw new IllegalArgumentException("RecordingParameters are missing the " + key + " field!");
		}
	}
	
	/**
	 * Throws an errors if required fields are missing. These errors contain the fields that are missing.
	 * @param keys Required fields
	 * @throws IllegalArgumentException If fields are missing
	 */
	private void assertHas(String... keys) {
		List<String> missing = new ArrayList<>();
		for (String key : keys) {
			if (!data.containsKey(key)) {
				missing.add(key);
			}
		}
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException("RecordingParameters are missing: " + String.join(", ", missing));
		}
	}
	
	/**
	 * The label of the recording
	 * @return The recording label
	 */
	public String getLabel() {
		return (String) data.get(KEY_LABEL);
	}
	
	/**
	 * Sets the label of the recording
	 * @param value New label
	 */
	public void setLabel(String value) {
		this.data.put(KEY_LABEL, value);
	}
	
	/**
	 * The timestamp indicating the starting time of the recording
	 * 
	 * @return The timestamp
	 */
	public String getTimestamp() {
		return (String) data.get(KEY_TIMESTAMP);
	}
	
	/**
	 * Sets the timestamp indicating the starting time of the recording
	 * @param value The timestamp to use
	 */
	public void setTimestamp(String value) {
		this.data.put(KEY_TIMESTAMP, value);
	}
	
	/**
	 * Returns the UTC timestamp
	 * @return The timestamp, or <code>null</code>
	 */
	public String getUtcTimestamp() {
		Object value = data.get(KEY_TIMESTAMP_UTC);
		// Uses toString rather than a cast, so a non-string value under this key is still returned
		// as text, unlike in the label and timestamp getters.
		return value == null ? null : value.toString();
	}

	/**
	 * Changes the time for which the recording label had been set
	 * @param timestamp The UTC timestamp, or <code>null</code> to remove it
	 */
	public void setUtcTimestamp(String timestamp) {
		if (timestamp == null) {
			data.remove(KEY_TIMESTAMP_UTC);
		} else {
			data.put(KEY_TIMESTAMP_UTC, timestamp);
		}
	}
	
	/**
	 * Returns a boolean indicating whether this objects has a UTC timestamp set
	 * @return Whether the timestamp is not null
	 */
	public boolean hasUtcTimestamp() {
		return getUtcTimestamp() != null;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Also returns false for null. Two objects with the same three values are equal even if
		// their maps hold other keys.
		if (!(obj instanceof RecordingParameters)) {
			return false;
		}
		
		RecordingParameters params = (RecordingParameters) obj;
		return Objects.equals(this.getLabel(), params.getLabel()) && 
			   Objects.equals(this.getTimestamp(), params.getTimestamp()) && 
			   Objects.equals(this.getUtcTimestamp(), params.getUtcTimestamp());
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three values that equals compares, which keeps the two consistent.
		return Objects.hash(this.getLabel(), this.getTimestamp(), this.getUtcTimestamp());
	}
}
