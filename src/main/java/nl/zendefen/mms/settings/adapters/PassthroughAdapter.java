/*
 * Identity text adapter shared as a single instance through get(). Strings pass through in both
 * directions untouched, including null.
 */
package nl.zendefen.mms.settings.adapters;

import java.util.HashMap;
import java.util.Map;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class PassthroughAdapter implements IPropertyAdapter<String> {
	
	private static final PassthroughAdapter s_instance = new PassthroughAdapter();
		
	private PassthroughAdapter() { }

	@Override
	public SettingType getType() {
		return SettingType.Text;
	}

	@Override
	public Map<String, Object> getAdditionalParameters() {
		// A new map on every call, so a caller that fills it does not change what other callers
		// receive.
		return new HashMap<>();
	}

	public static PassthroughAdapter get() { return s_instance; }

	@Override
	public String valueFromString(String value) {
		return value;
	}

	@Override
	public String valueToString(String value) {
		return value;
	}

}
