/*
 * Converts booleans to and from a configurable pair of display words and reports them as a
 * two-choice option setting. The factory methods only preset the word pair, and the default
 * constructor keeps "True" and "False".
 */
package nl.zendefen.mms.settings.adapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class BooleanAdapter implements IPropertyAdapter<Boolean> {
	
	private String trueText = "True";
	private String falseText = "False";
	
	public BooleanAdapter() {
		
	}
	
	public BooleanAdapter(String trueText, String falseText) {
		this.trueText = Objects.requireNonNull(trueText);
		this.falseText = Objects.requireNonNull(falseText);
	}
	
	public static BooleanAdapter newYesNo() {
		return new BooleanAdapter("Yes", "No");
	}
	
	public static BooleanAdapter newOnOff() {
		return new BooleanAdapter("On", "Off");
	}
	
	public static BooleanAdapter newEnDis() {
		return new BooleanAdapter("Enabled", "Disabled");
	}
	
	@Override
	public SettingType getType() {
		return SettingType.Option;
	}

	@Override
	public String valueToString(Boolean value) {
		// value must be non-null, because unboxing a null Boolean throws NullPointerException.
		return value ? trueText : falseText;
	}

	@Override
	public Boolean valueFromString(String value) {
		// Any text other than trueText, ignoring case, yields false. With newYesNo, "YES" gives
		// true, while both "No" and "maybe" give false.
		return value.equalsIgnoreCase(trueText);
	}

	@Override
	public Map<String, Object> getAdditionalParameters() {
		Map<String, Object> dict = new HashMap<>();
		List<String> lst = new ArrayList<>();
		lst.add(trueText);
		lst.add(falseText);
		// The list holds trueText first and falseText second.
		dict.put("params", lst);
		return dict;
	}

}
