/*
 * Text setting for a file extension that normalizes input so it always begins with a dot, or never
 * does, depending on the constructor flag. Output is returned unchanged.
 */
package nl.zendefen.mms.settings.adapters;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.utils.Text;
import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;

public class FileExtensionAdapter implements IPropertyAdapter<String> {
	
	private boolean prefix_dot;
	
	public FileExtensionAdapter(boolean prefix_dot) {
		this.prefix_dot = prefix_dot;
	}

	@Override
	public SettingType getType() {
		return SettingType.Text;
	}

	@Override
	public String valueFromString(String value) {
		Objects.requireNonNull(value);
		// Empty input stays empty, so no lone "." is produced.
		if(value.isEmpty())
			return value;
		
		// With prefix_dot true, "txt" becomes ".txt"; with it false, ".txt" is passed to
		// Text.trimStart. Text already in the wanted form passes through.
		if(prefix_dot && !value.startsWith(".")) {
			// Add a prefix
			value = "." + value;
		} else if(!prefix_dot && value.startsWith(".")) {
			// Remove the prefix
			value = Text.trimStart(value, ".");
		}
		
		return value;
	}

	@Override
	public Map<String, Object> getAdditionalParameters() {
		return Collections.emptyMap();
	}

	@Override
	public String valueToString(String value) {
		return value;
	}

}
