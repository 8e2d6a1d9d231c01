/*
 * Converts LabpanoVideoFramerate constants to and from their toString text for an option-type
 * setting, and lists every such text as the options.
 */
package nl.zendefen.smartpano.mms.worker.propertyadapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;
import nl.zendefen.smartpano.enums.LabpanoVideoFramerate;

public class SmartPanoFramerateAdapter implements IPropertyAdapter<LabpanoVideoFramerate> {

    @Override
    public SettingType getType() {
        return SettingType.Option;
    }

    @Override
    public String valueToString(LabpanoVideoFramerate value) {
        return value.toString();
    }

    @Override
    public LabpanoVideoFramerate valueFromString(String str) {
        if (str == null) {
            // Null text maps to a null constant rather than an error.
            return null;
        } else {
            // Matching ignores case, so any capitalisation of a constant's text returns that
            // constant; text matching none falls through to the exception below.
            for (LabpanoVideoFramerate r : LabpanoVideoFramerate.values()) {
                if (r.toString().equalsIgnoreCase(str)) {
                    return r;
                }
            }
        }
        throw new IllegalArgumentException("Illegal LabpanoVideoFramerate string constant: " + str);
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        Map<String, Object> map = new HashMap<>();
        List<String> options = new ArrayList<>();
        LabpanoVideoFramerate[] values = LabpanoVideoFramerate.values();
        for (LabpanoVideoFramerate r : values) {
            options.add(r.toString());
        }
        // Options are stored under params in declaration order, the same texts valueFromString
        // accepts.
        map.put("params", options);
        return map;
    }
}
