/*
 * Binds a settings property to a named field of a target object through reflection. The
 * constructor looks for the field on the object's runtime class and then on each superclass in
 * turn, and it can lift the access check so that private or protected fields can be read and
 * written. After that, every get and set goes straight to the field on that same target object.
 */
package nl.zendefen.mms.settings.properties;

import java.lang.reflect.Field;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

/**
 * A setting property that is bound using reflection on any given property.
 * Optionally this reflection can overrule the java public/private/protected property barrier
 *
 * @param <T>
 *     Property type.
 */
public class ReflectionFieldProperty<T> extends SpecializedPropertyBase<T> {

    private Object targetRef;
    /**
     * After construction this holds the class that declares the field, not necessarily the
     * target's own runtime class.
     */
    private Class targetType;
    private Field targetField;

    /**
     * @param id               See SettingId.
     * @param name             See name.
     * @param description      See description.
     * @param adapter          See adapter.
     *
     * @param target          The target of this property.
     * @param fieldName       The field to target in the given target.
     * @param makeAccessible Make private fields accessible?
     */
    public ReflectionFieldProperty(final String id,
                                   final String name,
                                   final String description,
                                   final IPropertyAdapter<T> adapter,
                                   final Object target,
                                   final String fieldName,
                                   boolean makeAccessible) throws NoSuchFieldException
    {

        super(id, name, description, adapter);

        targetRef = Objects.requireNonNull(target);
        targetType = targetRef.getClass();

        // Climbs the class hierarchy until the field is found or getSuperclass returns null after
        // Object. Example: if Derived extends Base and only Base declares "count", the lookup on
        // Derived fails and the one on Base succeeds.
        while(targetField == null && targetType != null) {

            try {
                // getDeclaredField sees fields of every visibility, but only those declared by
                // this exact class. A null fieldName throws inside this try, is caught like a
                // missing field, and so ends in the IllegalArgumentException below.
                targetField = targetType.getDeclaredField(Objects.requireNonNull(fieldName));
            }
            catch (Exception e) {
                // Not declared in this class, continue with the parent class
            }

            if(targetField == null) targetType = targetType.getSuperclass();
        }

        if(targetField == null) throw new IllegalArgumentException("Could not find declared field " + fieldName
                + " in the direct class of the object or in any of its parent classes!");

        // Without this, reading or writing a field that is not accessible from this class throws
        // IllegalAccessException, which is rethrown as RuntimeException.
        if(makeAccessible) targetField.setAccessible(true);
    }

    /**
     * Get property value through reflection.
     *
     * @return Property value.
     */
    @Override
    protected T getValueInternal() {

        T result = null;
        try {
            // Field.get boxes primitive field values, for example an int field comes back as an
            // Integer.
            result = (T)targetField.get(targetRef);

        } catch (ClassCastException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Set property value through reflection.
     *
     * @param objectValue
     *     The new property value.
     */
    @Override
    protected void setValueInternal(final T objectValue) {

        try {
            // Field.set unboxes for primitive fields and throws IllegalArgumentException on a type
            // mismatch or on null for a primitive; that exception is not caught here.
            targetField.set(targetRef, objectValue);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
