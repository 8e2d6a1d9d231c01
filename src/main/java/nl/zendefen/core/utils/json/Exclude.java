/*
 * Field marker kept at runtime so it can be read by reflection; SerializableBase applies it to
 * loaded_file_path.
 */
package nl.zendefen.core.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Exclude {
}
