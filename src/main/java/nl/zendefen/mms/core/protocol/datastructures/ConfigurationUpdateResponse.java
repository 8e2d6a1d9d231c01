/*
 * Keeps a worker id and a list of encoded settings in one map, which the caller can supply or read
 * back. Settings are appended one property at a time, each encoded into its own map.
 */
package nl.zendefen.mms.core.protocol.datastructures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.core.protocol.Encoder;

public class ConfigurationUpdateResponse {
	public static final String KEY_SETTINGS = "settings";
	public static final String KEY_WORKER_ID = "worker_id";
	private final Map<String, Object> data;
	
	public ConfigurationUpdateResponse(Map<String, Object> backingMap) {
		// The map is kept, not copied, so changes made through this object are visible to whoever
		// supplied it.
		this.data = Objects.requireNonNull(backingMap);
	}
	
	public ConfigurationUpdateResponse() {
		this(new HashMap<>());
	}
	
	/**
	 * Retrieves the assigned worker id
	 * 
	 * @return The id
	 */
	public String getWorkerSourceId() {
		return (String) data.get(KEY_WORKER_ID);
	}
	
	/**
	 * Sets the assigned worker id
	 * 
	 * @param value The id
	 * @throws NullPointerException If the argument is null
	 */
	public void setWorkerSourceId(String value) {
		data.put(KEY_WORKER_ID, Objects.requireNonNull(value));
	}

	/**
	 * Return a list of settings
	 * 
	 * @return <code>List<Map<String, Object>></code>
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getSettings() {
		// Creates and stores an empty list on first access, so later adds land in the backing map.
		// A non-List value under this key causes ClassCastException.
		if (!data.containsKey(KEY_SETTINGS)) {
			data.put(KEY_SETTINGS, new ArrayList<Map<String, Object>>());
		}
		return (List<Map<String, Object>>) data.get(KEY_SETTINGS);
	}
	
	/**
	 * Adds a property to the settings
	 * 
	 * @param property The property to add
	 */
	public void addSetting(IProperty property) {
		Objects.requireNonNull(property);
		Map<String, Object> ent = new HashMap<>();
		// The property is passed to Encoder.encodeSetting together with a fresh map, and that map
		// is then appended to the settings list.
		Encoder.encodeSetting(property, ent);
		
		getSettings().add(ent);
	}
	
	public Map<String, Object> getBackingDataStore() {
		return data;
	}
}
