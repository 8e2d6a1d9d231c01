/*
 * Collects a target id and a list of per-setting updates, parsing the list from a map's "settings"
 * collection with SettingUpdateParameters.fromMap.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsUpdateParameters {
	private String target_id;
	private List<SettingUpdateParameters> settings = new ArrayList<>();
	public SettingsUpdateParameters(String target_id) {
		this.target_id = Objects.requireNonNull(target_id);
	}
	public SettingsUpdateParameters(String target_id, List<SettingUpdateParameters> params) {
		this.target_id = Objects.requireNonNull(target_id);
		this.settings = Objects.requireNonNull(params);
	}
	
	public static SettingsUpdateParameters fromMap(Map<String, Object> input) {
		Objects.requireNonNull(input);
		
		// Load the ID, empty if absent
		String id = "";
		// A key present with a null value sets id to null, which the constructor then rejects with
		// NullPointerException.
		if (input.containsKey("id")) {
			id = (String) input.get("id");
		}
		
		SettingsUpdateParameters parameters = new SettingsUpdateParameters(id);
		
		if (input.containsKey("settings")) {	
			// Load all setting objects
			List<SettingUpdateParameters> params = parameters.getSettings();
			Collection<Map<String, Object>> settings = (Collection<Map<String, Object>>) input.get("settings");
			for (Map<String, Object> ent : settings) {
				params.add(SettingUpdateParameters.fromMap(ent));
			}
		}
		return parameters;
	}
	
	public String getTargetId() {
		return this.target_id;
	}
	
	public List<SettingUpdateParameters> getSettings() {
		return this.settings;
	}
}
