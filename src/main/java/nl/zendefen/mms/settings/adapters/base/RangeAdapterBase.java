/*
 * Base of the numeric adapters: a range setting whose min, max and step are handed to the hub as
 * strings in the additional parameters. Values are written with String.valueOf, and subclasses
 * parse them back.
 */
package nl.zendefen.mms.settings.adapters.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public abstract class RangeAdapterBase<T extends Number> implements IPropertyAdapter<T> {

	private final T min;
	private final T max;
	private final T step;

	public RangeAdapterBase(T min, T max, T step) {
		this.min = Objects.requireNonNull(min);
		this.max = Objects.requireNonNull(max);
		this.step = Objects.requireNonNull(step);
	}

	@Override
	public SettingType getType() {
		return SettingType.Range;
	}

	@Override
	public String valueToString(T value) {
		return String.valueOf(value);
	}

	@Override
	public Map<String, Object> getAdditionalParameters() {
		// Strings, as SettingParameters.fromMap reads them back.
		Map<String, Object> map = new HashMap<>();
		map.put("min", String.valueOf(min));
		map.put("max", String.valueOf(max));
		map.put("step", String.valueOf(step));
		return map;
	}
}
