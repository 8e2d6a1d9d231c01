/*
 * Option setting backed by a caller-supplied map from labels to values. The labels are the
 * choices, and both directions of conversion go through the same map.
 */
package nl.zendefen.mms.settings.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class MapAdapter<T> implements IPropertyAdapter<T> {
	
	private final Map<String, T> mapping;
	
	public MapAdapter(Map<String, T> mapping) {
		this.mapping = Objects.requireNonNull(mapping);
	}
	
	@Override
	public SettingType getType() {
		return SettingType.Option;
	}

	@Override
	public String valueToString(T value) {
		// Linear scan: the first entry, in the map's iteration order, whose value equals the given
		// one wins. A null value matches an entry whose value is null.
		for(Map.Entry<String, T> entry : mapping.entrySet()) {
			T v = entry.getValue();
			if(v == null && value == null) {
				return entry.getKey();
			}
			if(v != null && v.equals(value)) {
				return entry.getKey();
			}
		}
		throw new IllegalArgumentException("Unknown value: " + value);
	}

	@Override
	public T valueFromString(String value) {
		if(value == null) {
			return null;
		}
		
		// containsKey is checked first so that a label mapped to null returns null instead of
		// falling through to the error.
		if(mapping.containsKey(value)) {
			return mapping.get(value);
		}
		
		// Empty text that is not a key means no selection and gives null; any other unknown label
		// throws.
		if(!value.isEmpty()) {
			throw new IllegalArgumentException("Unknown value: " + value);
		}
		return null;
	}

	@Override
	public Map<String, Object> getAdditionalParameters() {
		Map<String, Object> map = new HashMap<>();
		
		map.put("params", new ArrayList<>(mapping.keySet()));
		
		return map;
	}

}
