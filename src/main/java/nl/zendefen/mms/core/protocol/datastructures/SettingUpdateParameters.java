/*
 * Names one setting and its requested new string value, parsed from a map with "setting" and
 * "value" keys that reuses the key constants of Setting and SettingParameters. Every path runs the
 * name through setName, so it must be non-empty, while the value may be null.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class SettingUpdateParameters {
	private String setting;
	private String value;
	public SettingUpdateParameters(String setting, String value) {
		this.setName(setting);
		this.setValue(value);
	}
	/**
	 * Loads a <code>SettingUpdateParameters</code> from a map
	 * @param input The map to parse
	 * @return The loaded <code>SettingUpdateParameters</code>
	 * @throws NullPointerException If the input is <code>null</code>
	 * @throws IllegalArgumentException If the map did not contain the required keys 
	 */
	public static SettingUpdateParameters fromMap(Map<String, Object> input) {
		Objects.requireNonNull(input);
		// Only key presence is checked here, so a present but null or empty setting name passes
		// and fails later in setName, with a different message.
		if (!input.containsKey(Setting.KEY_SETTING)) {
			throw new IllegalArgumentException("Missing " + Setting.KEY_SETTING + " key in setting update object!");
		}
		if (!input.containsKey(SettingParameters.KEY_VALUE)) {
			throw new IllegalArgumentException("Missing " + SettingParameters.KEY_VALUE + " key in setting update object!");
		}
		String setting = (String) input.get(Setting.KEY_SETTING);
		String value = (String) input.get(SettingParameters.KEY_VALUE);
		
		// The constructor goes through setName, so a map such as {"setting": "", "value": "5"}
		// throws IllegalArgumentException even though both keys exist.
		return new SettingUpdateParameters(setting, value);
	}
	/**
	 * Name of the setting to modify
	 * @param setting Setting identifier
	 * @throws IllegalArgumentException If the setting was null or empty
	 */
	public void setName(String setting) {
		if (setting == null || setting.isEmpty()) {
			throw new IllegalArgumentException("Name cannot be null or empty for setting update!");
		}
		this.setting = setting;
	}
	/**
	 * Return the name of the setting to modify
	 * @return The name of the setting to modify
	 */
	public String getName() {
		return this.setting;
	}
	
	/**
	 * Changes the value of the setting
	 * @param value The new string-formatted value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns the desired value
	 * @return The value
	 */
	public String getValue() {
		return this.value;
	}
}
