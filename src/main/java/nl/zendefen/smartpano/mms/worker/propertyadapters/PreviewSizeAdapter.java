/*
 * Converts integer preview widths to and from PreviewSize display names for an option-type
 * setting, and offers every display name as the option list.
 */
package nl.zendefen.smartpano.mms.worker.propertyadapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.protocol.enums.SettingType;
import nl.zendefen.smartpano.enums.PreviewSize;

public class PreviewSizeAdapter implements IPropertyAdapter<Integer> {

    @Override
    public SettingType getType() {
        return SettingType.Option;
    }

    @Override
    public String valueToString(Integer value) {
        // A null width maps to the default size's display name; otherwise the name comes from the
        // size matched by width.
        return value == null
                ? PreviewSize.getDefault().display_name
                : PreviewSize.fromWidth(value).display_name;
    }

    @Override
    public Integer valueFromString(String str) {
        // Null or empty text falls back to the default size's width, so a cleared setting still
        // yields a usable number.
        return (str == null || str.isEmpty())
                ? PreviewSize.getDefault().width
                : PreviewSize.fromDisplayName(str).width;
    }

    @Override
    public Map<String, Object> getAdditionalParameters() {
        Map<String, Object> map = new HashMap<>();
        List<String> options = new ArrayList<>();
        PreviewSize[] sizes = PreviewSize.values();
        for (PreviewSize size : sizes) {
            options.add(size.display_name);
        }
        // The option list goes under the key params, in enum declaration order.
        map.put("params", options);
        return map;
    }
}
