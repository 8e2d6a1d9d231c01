/*
 * Describes one configurable setting by identifier, display name and parameter constraints. It is
 * built either from non-null values or from a map whose "params" entry is parsed by
 * SettingParameters.fromMap.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.Map;
import java.util.Objects;

public class Setting {
	public static final String KEY_SETTING = "setting";
	public static final String KEY_DISPLAY_NAME = "dislay_name";
	public static final String KEY_PARAMS = "params";
	
	private String name;
	private String display_name;
	private SettingParameters params;
	
	/**
	 * Used only by fromMap, which fills the fields directly and so bypasses the public
	 * constructor's null checks.
	 */
	private Setting() {}
	public Setting(String name, String display_name, SettingParameters params) {
		this.name = Objects.requireNonNull(name);
		this.display_name = Objects.requireNonNull(display_name);
		this.params = Objects.requireNonNull(params); 
	}
	
	/**
	 * Creates a <code>Setting</code> from a map
	 * @param input The map to parse
	 * @return The created <code>Setting</code>
	 * @throws NullPointerException If the argument is <code>null</code>
	 */
	public static Setting fromMap(Map<String, Object> input) {
		Objects.requireNonNull(input);
		Setting self = new Setting();
		// Absent name or display-name keys leave these fields null.
		self.name = (String) input.get(KEY_SETTING);
		self.display_name = (String) input.get(KEY_DISPLAY_NAME);
		// If the params key is missing, SettingParameters.fromMap receives null and throws
		// NullPointerException.
		self.params = SettingParameters.fromMap((Map<String, Object>) input.get(KEY_PARAMS));
		return self;
	}
	
	/** Retrieves the setting parameters
	 * 
	 * @return The parameters of this setting
	 */
	public SettingParameters getParams() {
		return this.params;
	}
	
	/**
	 * Returns the name of the setting (identifier)
	 * @return The name of the setting
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the display name of the property
	 * @return Property name
	 */
	public String getDisplayName() {
		return this.display_name;
	}
}
