/*
 * Exposes an enum as an option setting whose choices are the constants' toString texts. The
 * constructor builds a lookup once, and that lookup maps the texts back to the constants.
 */
package nl.zendefen.mms.settings.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class EnumAdapter<T extends Enum<T>> implements IPropertyAdapter<T> {
	
	private final Map<String, T> mapping_string_to_enum = new HashMap<>();
	
	private final Class<T> cls;
	
	public EnumAdapter(Class<T> cls) {
		this.cls = Objects.requireNonNull(cls);
		for(T v : cls.getEnumConstants()) {
			// Constants whose toString texts collide overwrite each other, so the last one
			// declared wins.
			mapping_string_to_enum.put(v.toString(), v);
		}
	}
	
	@Override
	public SettingType getType() {
		return SettingType.Option;
	}

	@Override
	public String valueToString(T value) {
		if(value == null)
			return cls.getEnumConstants()[0].toString();
		return value.toString();
	}

	@Override
	public T valueFromString(String value) {
		// Unknown or null text returns null rather than throwing.
		return mapping_string_to_enum.get(value);
	}

	@Override
	public Map<String, Object> getAdditionalParameters() {
		Map<String, Object> map = new HashMap<>();
		
		// The choices come out in HashMap key order, not in declaration order.
		map.put("params", new ArrayList<>(mapping_string_to_enum.keySet()));
		
		return map;
	}

}
