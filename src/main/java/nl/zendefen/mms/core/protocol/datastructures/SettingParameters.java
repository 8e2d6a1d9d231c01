/*
 * Holds a setting's current value plus optional constraints, all kept as strings: a min, max and
 * step, a collection of allowed choices, and a read-only flag. Which constraints are present
 * decides the type that getType reports. Instances come from one of three constructors or from
 * fromMap, which copies only the keys the map contains.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.collections.ICollection;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class SettingParameters {
	public static final String KEY_PARAMS = "params";
	public static final String KEY_VALUE = "value";
	public static final String KEY_MIN = "min";
	public static final String KEY_MAX = "max";
	public static final String KEY_STEP = "step";
	public static final String KEY_READ_ONLY = "read_only";
	
	private String value;
	private String read_only;
	private String min;
	private String max;
	private String step;
	private ICollection<String> params;
	/**
	 * Plain form with no constraints; value may be null here and in the other constructors.
	 */
	public SettingParameters(String value) {
		this.value = value;
	}
	/**
	 * Range form; min, max and step must all be non-null, while value is not checked.
	 */
	public SettingParameters(String value, String min, String max, String step) {
		this.value = value;
		this.min = Objects.requireNonNull(min);
		this.max = Objects.requireNonNull(max);
		this.step = Objects.requireNonNull(step);
	}
	/**
	 * Choice form; the collection is kept, not copied.
	 */
	public SettingParameters(String value, ICollection<String> params) {
		this.value = value;
		this.params = Objects.requireNonNull(params);
	}
	

	/**
	 * Loads the setting parameters from a map
	 * @param input The input to parse
	 * @return The new instance
	 * @throws NullPointerException If the argument is <null>
	 */
	public static SettingParameters fromMap(Map<String, Object> input) {
		Objects.requireNonNull(input);
		// A missing value key yields a null value. Absent optional keys leave their fields null,
		// and a null read_only is reported as false by getIsReadOnly.
		SettingParameters self = new SettingParameters((String) input.get(KEY_VALUE));
		if (input.containsKey(KEY_MIN)) {
			self.min = (String) input.get(KEY_MIN);
		}
		if (input.containsKey(KEY_MAX)) {
			self.max = (String) input.get(KEY_MAX);
		}
		if (input.containsKey(KEY_STEP)) {
			self.step = (String) input.get(KEY_STEP);
		}
		if (input.containsKey(KEY_PARAMS)) {
			// The entry must already be an ICollection; any other type causes ClassCastException.
			self.params = (ICollection<String>) input.get(KEY_PARAMS);
		}
		if (input.containsKey(KEY_READ_ONLY)) {
			self.read_only = (String) input.get(KEY_READ_ONLY);
		}
		return self;
	}
	
	
	/**
	 * Returns the stringified value of the parameter
	 * @return String-formatted value
	 */
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Sets the value of the parameter
	 *
	 * @param value The value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Return the minimum value
	 * 
	 * @return String-formatted minimum value
	 */
	public String getMin() {
		return this.min;
	}
	
	/**
	 * Return the maximum value
	 * 
	 * @return String-formatted maximum value
	 */
	public String getMax() {
		return this.max;
	}
	
	/**
	 * Return the step value (delta value required for this setting)
	 * 
	 * @return String-formatted step value
	 */
	public String getStep() {
		return this.step;
	}
	
	/**
	 * Returns whether this setting can be changed by the end-user
	 *
	 * false if unknown.
	 * @return is this setting read-only?
	 */
	public boolean getIsReadOnly() {
		if (read_only == null || read_only.isEmpty()) {
			return false;
		}
		// parseBoolean ignores case, so "TRUE" gives true, while "yes" or "1" give false.
		return Boolean.parseBoolean(read_only);
	}
	
	public void setIsReadOnly(boolean value) {
		this.read_only = Boolean.toString(value);
	}
	
	/**
	 * Returns the possible values of this setting
	 * @return The choices, or <code>null</code> if there are none
	 */
	public ICollection<String> getChoices() {
		return this.params;
	}
	
	/**
	 * Returns the type of constraint this property has
	 * @return The constraint type
	 */
	public SettingType getType() {
		// Choices take precedence over a range, so an object with params, min and max reports
		// Option. Range needs both min and max, and step is not considered, so min alone gives
		// Text.
		if (params != null) {
			return SettingType.Option;
		}
		if (min != null && max != null) {
			return SettingType.Range;
		}
		return SettingType.Text;
	}
}
