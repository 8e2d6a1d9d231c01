/*
 * Binds a settings property to a getter and setter pair on a target object, calling them through
 * reflection on every read and write. Both methods are resolved once in the constructor, either by
 * explicit names or as get and set plus a property name. Any failure during an invocation,
 * including exceptions thrown by the target's own methods, is rethrown as an unchecked
 * RuntimeException.
 */
package nl.zendefen.mms.settings.properties;

import java.lang.reflect.Method;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

/**
 * A setting property that is bound using reflection targeting the property functions on the given target
 * Optionally this reflection can overrule the java public/private/protected property barrier
 *
 * @param <TVal>
 *     Property type.
 */
public class ReflectionMethodProperty<TVal> extends SpecializedPropertyBase<TVal> {

    private Object targetRef;
    private Class targetClass;
    /**
     * Stored but not read anywhere in this class; the setter lookup uses the valueType parameter
     * directly.
     */
    private Class<TVal> valueClass;
    private Method setter;
    private Method getter;

    /**
     * @param id               See SettingId.
     * @param name             See name.
     * @param description      See description.
     * @param adapter          See adapter.
     *
     * @param target          The target of this property.
     * @param valueType       The type of the value.
     * @param getterName      Name of the getter method.
     * @param setterName      Name of the setter method.
     * @param makeAccessible Make private getter and setter accessible?
     */
    public ReflectionMethodProperty(final String id,
                                    final String name,
                                    final String description,
                                    final IPropertyAdapter<TVal> adapter,
                                    final Object target,
                                    final Class<TVal> valueType,
                                    final String getterName,
                                    final String setterName,
                                    boolean makeAccessible) throws NoSuchMethodException
    {

        super(id, name, description, adapter);

        targetRef = Objects.requireNonNull(target);
        targetClass = target.getClass();
        valueClass = Objects.requireNonNull(valueType);

        // Class.getMethod searches public methods, inherited ones included; with makeAccessible the
        // declared methods of the class and its superclasses are searched as well. Lookup needs an exact
        // parameter-type match. For a setter that takes a primitive int, valueType must be
        // int.class, not Integer.class. A missing method throws NoSuchMethodException out of the
        // constructor.
        setter = findMethod(targetClass, setterName, makeAccessible, valueType);

        // The getter is looked up with no parameters; its return type is not checked against
        // valueType.
        getter = findMethod(targetClass, getterName, makeAccessible);

        // Both flags are set together. This has to happen before the first invocation, or calls
        // that the access check denies fail with IllegalAccessException.
        if(makeAccessible) {
            getter.setAccessible(true);
            setter.setAccessible(true);
        }
    }

    /**
     * @param id               See SettingId.
     * @param name             See name.
     * @param description      See description.
     * @param adapter          See adapter.
     *
     * @param target        The target of this property.
     * @param valueType     The type of the value
     * @param propertyName  Name of the property in the target, including the base range (first capital character) (get<propertyName> / set<propertyName>)
     * @param makeAccessible Make private getter and setter accessible?
     */
    public ReflectionMethodProperty(final String id,
                                    final String name,
                                    final String description,
                                    final IPropertyAdapter<TVal> adapter,
                                    final Object target,
                                    final Class<TVal> valueType,
                                    final String propertyName,
                                    boolean makeAccessible) throws NoSuchMethodException {

        // Builds both names from one stem: propertyName "Speed" gives getSpeed and setSpeed. The
        // stem is used exactly as given, so "speed" gives getspeed.
        this(id, name, description, adapter, target, valueType, "get" + propertyName, "set" + propertyName, makeAccessible);

    }

    private static Method findMethod(final Class<?> cls, final String methodName, final boolean includeNonPublic,
                                     final Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            return cls.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            if (!includeNonPublic) {
                throw e;
            }
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException ignored) {
                    // continue with the superclass
                }
            }
            throw e;
        }
    }

    /**
     * Get property value through reflection.
     *
     * @return Property value.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected TVal getValueInternal() {

        try {
            // Method.invoke wraps any exception thrown by the getter in InvocationTargetException,
            // and that is wrapped again here, so callers see the real cause two levels down.
            return (TVal) getter.invoke(targetRef);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set property value through reflection.
     *
     * @param objectValue
     *     The new property value.
     */
    @Override
    protected void setValueInternal(final TVal objectValue) {

        try {
            // A value of the wrong runtime type, or null for a primitive parameter, makes invoke
            // throw IllegalArgumentException, which is wrapped here as well.
            setter.invoke(targetRef, objectValue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
