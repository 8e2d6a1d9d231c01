/*
 * Converts org.json trees into plain Java collections. jsonToMap and jsonToList call each other,
 * so nested JSONObjects become HashMaps, nested JSONArrays become ArrayLists, and other values
 * pass through unchanged. For example, {"a":[1,{"b":null}]} becomes a map with a → [1, {b →
 * null}].
 */
package nl.zendefen.core.utils.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Json {
	private Json() {}

	public static ArrayList<Object> jsonToList(JSONArray array) {
		Objects.requireNonNull(array);
		ArrayList<Object> list = new ArrayList<>();
		for (int index = 0; index < array.length(); ++index) {
			Object element = array.opt(index);

			Class<?> element_class = element.getClass();
			// The exact class is compared, so subclasses of JSONArray or JSONObject are kept as
			// they are rather than converted.
			if (element_class == JSONArray.class) {
				element = jsonToList((JSONArray) element);
			} else if (element_class == JSONObject.class) {
				element = jsonToMap((JSONObject) element);
			}
			list.add(element);
		}

		return list;
	}

	public static HashMap<String, Object> jsonToMap(JSONObject object) {
		// Null input yields null here, whereas jsonToList rejects null through requireNonNull.
		if (object == null) {
			return null;
		}

		HashMap<String, Object> map = new HashMap<>();

		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();

			Object value;
			// isNull is checked before getClass, so JSON null values are stored as Java null in
			// the map; jsonToList has no such step.
			if (object.isNull(key)) {
				value = null;
			} else {
				value = object.opt(key);
				Class<?> value_class = value.getClass();
				if (value_class == JSONArray.class) {
					value = jsonToList((JSONArray) value);
				} else if (value_class == JSONObject.class) {
					value = jsonToMap((JSONObject) value);
				}
			}
			map.put(key, value);
		}

		return map;
	}
}
