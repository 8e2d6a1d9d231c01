/*
 * Collects a system status level, a free-text message and a map of named telemetry entries, and
 * can parse all of this from a map with status, message, id and entry-list keys. Instances are
 * merged with append: messages are joined line by line, the status only rises, and entries
 * overwrite ones with the same name. The addEntry overloads format numbers, booleans and units
 * into strings, while addValueIfRecent skips timed values that are unset or too old.
 * createMetaDelta compares two instances and keeps only the second one's new or changed entries.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.timing.ITimedValue;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.clocks.Clock;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;

public class Telemetry {
	public static final String KEY_LEVEL = "system_status";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TELEMETRY = "telemetry";
	public static final String KEY_ID = "id";
	public static final String DEFAULT_MESSAGE = "Everything OK";

	/**
	 * Tag passed to Logger.warning by addValueIfRecent.
	 */
	private static final String logtag = "Telemetry";

	private SystemStatus level = SystemStatus.FullyFunctional;
	private String message;
	/**
	 * Compared by equals in preference to the message. fromMap never sets it, so parsed instances
	 * always have a null id.
	 */
	private final String id;
	/**
	 * Filled by fromMap from the "id" key and copied by createMetaDelta; this is separate from id.
	 */
	private String src_worker_id;
	private MapWrapper<String, TelemetryEntry> telemetry = new MapWrapper<>();

	public Telemetry(SystemStatus level, String id, String message) {
		this.level = level;
		this.id = id;
		// The message must be non-null here, but setMessage and fromMap can still leave it null.
		this.message = Objects.requireNonNull(message);
	}

	public Telemetry(String id, String message) {
		this(SystemStatus.FullyFunctional, id, message);
	}

	public Telemetry(String message) {
		this((String) null, message);
	}

	public Telemetry() {
		// An empty message makes getMessage report DEFAULT_MESSAGE.
		this("");
	}

	public Telemetry(SystemStatus level, String message) {
		this(level, null, message);
	}

	public Telemetry(SystemStatus level, String message, MapWrapper<String, TelemetryEntry> map) {
		this(level, message);
		// Replaces the empty map created by the field initialiser.
		this.telemetry = Objects.requireNonNull(map);
	}

	public Telemetry(SystemStatus level, String id, String message, MapWrapper<String, TelemetryEntry> map) {
		this(level, id, message);
		this.telemetry = Objects.requireNonNull(map);
	}

	/**
	 * Deserialises the system status
	 * @param map Source map
	 * @return Telemetry info
	 * @throws NullPointerException If the input is <code>null</code>
	 */
	public static Telemetry fromMap(Map<String, Object> map) {
		Objects.requireNonNull(map);

		// Starts from the no-argument constructor, so fields absent from the map keep their
		// defaults: status FullyFunctional and an empty entry map. The message becomes null if its
		// key is missing.
		Telemetry out = new Telemetry();
		out.message = (String) map.get(KEY_MESSAGE);
		out.src_worker_id = (String) map.get(Telemetry.KEY_ID);
		Object status = map.get(KEY_LEVEL);

		if (status instanceof String) {
			// Accepts the status as either an Integer or a numeric String, so "2" and 2 give the
			// same level. A non-numeric string throws NumberFormatException.
			status = Integer.parseInt((String) status);
		}

		if (status != null) {
			out.level = SystemStatus.fromInt((Integer) status);
		}

		List<Map<String, Object>> values = (List<Map<String, Object>>) map.get(KEY_TELEMETRY);
		Map<String, TelemetryEntry> result = out.telemetry.getMap();
		if (values != null) {
			for (Map<String, Object> ent : values) {
				TelemetryEntry p = TelemetryEntry.fromMap(ent);
				// Entries are keyed by their own name, so a later entry with the same name
				// replaces an earlier one.
				result.put(p.getName(), p);
			}
		}

		return out;
	}

	/**
	 * The id to which this telemetry belongs.
	 * @return The id, or <code>null</code>
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Returns the minimum system status
	 * @return <code>SystemStatus</code>
	 */
	public SystemStatus getStatus() {
		return this.level;
	}

	/**
	 * Sets the minimum system status level of this telemetry object
	 * @param level New level
	 */
	public void setStatus(SystemStatus level) {
		this.level = level;
	}

	/**
	 * Retrieves the telemetry message
	 * @return Telemetry message
	 */
	public String getMessage() {
		// Null and empty both read as DEFAULT_MESSAGE, so callers never see an empty message here.
		if (this.message == null || this.message.isEmpty()) {
			return DEFAULT_MESSAGE;
		}
		return this.message;
	}

	/**
	 * Sets the message
	 * @param message A (tabbed) message describing the system status
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Retrieve the id of the worker from that this telemetry originated
	 * @return Worker id
	 */
	public String getSourceWorkerId() {
		return this.src_worker_id;
	}

	/**
	 * Set the id of the worker from that this telemetry originated
	 * @param id Worker id
	 */
	public void setSourceWorkerId(String id) {
		this.src_worker_id = Objects.requireNonNull(id);
	}

	/**
	 * Used to add a next line to the error message. A line separator will be appended.
	 * @param newMessage New message content
	 */
	public void appendLine(String newMessage) {
		// Check if message needs to be appended, or needs to be created
		if (this.message == null || this.message.isEmpty()) {
			// The first line gets no leading newline; appending "a" and then "b" to an empty
			// message gives "a\nb".
			this.message = newMessage;
		} else {
			// Not null or empty
			this.message += "\n" + newMessage;
		}
	}

	/**
	 * Sets a new status level if it has a higher priority
	 * @param newLevel New level that may be set
	 */
	public void escalateStatus(SystemStatus newLevel) {
		// Compares the numeric values and keeps the higher level. An equal or lower level is
		// ignored, and a null argument throws NullPointerException.
		if (newLevel.value > this.level.value) {
			this.level = newLevel;
		}
	}

	/**
	 * Returns the collection of data entries
	 * @return Telemetry data
	 */
	public MapWrapper<String, TelemetryEntry> getEntries() {
		return this.telemetry;
	}

	/**
	 * Returns whether the collection contains an entry with the given name
	 * @param name Name of telemetry entry
	 * @return Whether the collection has an entry with the given name
	 */
	public boolean hasEntry(String name) {
		return this.telemetry.containsKey(Objects.requireNonNull(name));
	}

	/**
	 * Adds a telemetry entry to the collection
	 * @param _name Name of entry.
	 * @param value String-formatted value of entry
	 * @param unit String-formatted unit of the entry
	 * @param addUnitToName Whether the unit should be appended to the name
	 * @return The added <code>TelemetryEntry</code>
	 */
	public TelemetryEntry addEntry(String _name, String value, String unit, boolean addUnitToName) {
		String name = _name;
		if (addUnitToName) {
			// For example, name "Temp" with unit "C" is stored under "Temp (C)", and a null unit
			// gives "Temp (null)".
			name += " (" + unit + ")";
		}
		TelemetryEntry e = new TelemetryEntry(name, value, unit);
		// An existing entry with the same name is replaced; this holds for every overload below,
		// since they all end here.
		this.telemetry.getMap().put(name, e);

		return e;
	}

	/**
	 * Adds a telemetry entry to the collection
	 * @param name Name of entry
	 * @param value String-formatted value of entry
	 * @param unit String-formatted unit of the entry
	 * @return The added <code>TelemetryEntry</code>
	 */
	public TelemetryEntry TelemetryEntry(String name, String value, String unit) {
		// Adds the entry under the plain name, without the unit appended.
		return addEntry(name, value, unit, false);
	}

	/**
	 * Adds an entry with the given name and value. The value will be converted using <code>toString</code>
	 * @param name The name of the entry
	 * @param value The value to display
	 * @param unit String-formatted unit of the entry
	 * @return The used entry
	 */
	public TelemetryEntry addEntry(String name, Object value, String unit) {
		// value must be non-null, since toString is called on it.
		return addEntry(name, value.toString(), unit, false);
	}

	/**
	 * Adds an entry with the given name and value. The ROOT locale will be used when using string.format
	 * @param name Name of entry.
	 * @param value Double value of entry
	 * @param precision The amount of presented decimals
	 * @param unit String-formatted unit of the entry
	 * @return The used entry
	 */
	public TelemetryEntry addEntry(String name, double value, int precision, String unit) {
		// Builds the format string first: a precision of 2 gives "%.2f", so 3.14159 becomes
		// "3.14". Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
		String format = String.format(Locale.ROOT, "%%.%df", precision);
		return addEntry(name, String.format(Locale.ROOT, format, value), unit);
	}

	/**
	 * Adds a telemetry entry to the collection
	 * @param name Name of entry
	 * @param value String-formatted value of entry
	 * @return The added <code>TelemetryEntry</code>
	 */
	public TelemetryEntry addEntry(String name, String value) {
		// Stores the entry with a null unit.
		return addEntry(name, value, null);
	}

	/**
	 * Adds an entry with the given name and value. The unit won't be displayed
	 * @param name The name of the entry
	 * @param value The value to display
	 * @return The used entry
	 */
	public TelemetryEntry addEntry(String name, Object value) {
		return addEntry(name, value.toString());
	}

	/**
	 * Adds a timed value only if it is set and its first timestamp lies less than maxAgeMillis
	 * before the current time of that timestamp's own clock. Otherwise it returns null and leaves
	 * the entries unchanged.
	 */
	public TelemetryEntry addValueIfRecent(String _name, String unit, ITimedValue value, int maxAgeMillis) {
		String name = Objects.requireNonNull(_name);
		Objects.requireNonNull(value);

		// Check if there is actually a value
		if (!value.isSet()) {
			return null;
		}

		// Check if the timestamp is recent enough to prevent old data from being returned
		Timestamp[] timestampArray = value.getTimestamps().getTimestamps();
		if (timestampArray.length == 0) {
			Logger.warning(logtag, "Not adding telemetry value " + _name + " as it has no associated timestamp!");
			return null;
		}

		Timestamp ts = timestampArray[0];
		Clock clock = ts.getClock();
		Timestamp now = clock.getNow();
		long dif = now.getValue() - ts.getValue();
		// Converts the age from the clock's unit to milliseconds. With maxAgeMillis 1000, an age
		// of exactly 1000 ms is rejected because the test is >=.
		double difMS = TimeUnit.convert(clock.getUnit(), TimeUnit.MILLISECOND, dif);
		if (difMS >= maxAgeMillis) {
			// Old data, do not return
			return null;
		}

		// Get data value
		Object valueRaw = value.getValue();
		String valueString;
		if (valueRaw instanceof Boolean) {
			// Booleans are stored as "1" or "0" rather than "true" or "false".
			valueString = ((Boolean) valueRaw) ? "1" : "0";
		} else {
			// String or double
			valueString = valueRaw.toString();
		}

		return addEntry(name, valueString, unit);
	}

	/**
	 * Appends another telemetry system to the data entries of this one
	 * @param other The instance to copy values from
	 */
	public void appendDataEntries(Telemetry other) {
		// Check if the instance could be of actual use to us
		if (other == null) {
			return;
		}

		Map<String, TelemetryEntry> targetMap = this.telemetry.getMap();

		// Append data
		for (String key : other.telemetry.getKeys()) {
			// Entries from other overwrite entries here that have the same key; other itself is
			// left unchanged.
			targetMap.put(key, other.telemetry.getByKey(key));
		}
	}

	/**
	 * Appends the message and error status of an instance to this one
	 * @param other The instance to copy values from
	 */
	public void appendMessageAndStatus(Telemetry other) {
		// Check if the instance could be of actual use to us
		if (other == null) {
			return;
		}

		// Append message to ourself if not empty/null
		if (other.message != null && !other.message.isEmpty()) {
			// Only a non-empty message is appended, so an empty one adds no blank line.
			this.appendLine(other.message);
		}

		// Elevate the error level if any
		this.escalateStatus(other.level);
	}

	/**
	 * Appends another instance of telemetry to this one. Used when delta's should be appended and/or
	 * the status of a telemetry message should be escalated
	 * @param other The instance to copy values from
	 */
	public void append(Telemetry other) {
		// Check if the instance could be of actual use to us
		if (other == null) {
			return;
		}

		// The message and status are merged before the entries. A null other is ignored by all
		// three append methods.
		appendMessageAndStatus(other);

		// Append data
		appendDataEntries(other);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Telemetry)) {
			return false;
		}

		Telemetry casted = (Telemetry)other;
		// Check if we have ID's, otherwise compare by message
		if (this.id != null) {
			// When this object has an id, only ids are compared, ignoring case. Otherwise the
			// stored messages are compared, ignoring case, and DEFAULT_MESSAGE plays no part.
			return this.id.equalsIgnoreCase(casted.id);
		}
		if (this.message == null) {
			return casted.message == null;
		}
		return this.message.equalsIgnoreCase(casted.message);
	}

	@Override
	public int hashCode() {
		String key = this.id != null ? this.id : this.message;
		return key == null ? 0 : key.toLowerCase(Locale.ROOT).hashCode();
	}

	/**
	 * Calculates the difference between two telemetry messages. Any property differences in the given input after
	 * arguments will be returned. In particular, missing metadata or changes in metadata will be returned
	 * @param message1 First message
	 * @param message2 Second message
	 * @return Metadata differences as a new object
	 */
	public static Telemetry createMetaDelta(Telemetry message1, Telemetry message2) {

		Objects.requireNonNull(message1);
		Objects.requireNonNull(message2);

		// Load the map objects
		Map<String, TelemetryEntry> inputMap = message1.getEntries().getMap();
		Map<String, TelemetryEntry> check = message2.getEntries().getMap();

		Map<String, TelemetryEntry> deltas = new HashMap<>();

		// Walks only message2's entries, so entries that exist only in message1 never appear in
		// the result.
		for (Map.Entry<String, TelemetryEntry> ent : check.entrySet()) {
			// Try to retrieve the entry
			TelemetryEntry result = inputMap.get(ent.getKey());
			// Values are compared ignoring case. For message1 {a="1"} and message2 {a="1", b="2"}
			// the delta holds only b; if a changed to "3", it would hold a as well.
			if (result != null && result.getValue().equalsIgnoreCase(ent.getValue().getValue())) {
				// Result was already known, don't include in deltas
				continue;
			}

			// It was unknown, add to deltas
			deltas.put(ent.getKey(), ent.getValue());
		}

		// The delta takes message2's status and message, where an empty message becomes
		// DEFAULT_MESSAGE, and it has a null id.
		Telemetry output = new Telemetry(
				message2.getStatus(),
				message2.getMessage(),
				new MapWrapper<>(deltas));
		// Copied as it stands, so a message2 without a source worker id gives a delta without one.
		output.src_worker_id = message2.getSourceWorkerId();
		return output;
	}
}
