package com.welvinia.autoblock.core.base;

import com.welvinia.autoblock.core.AutoBlock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers shared by the plug-in's classes.
 */
public class AutoBlockBase {

    /**
     * Get a method of a class or of one of its superclasses, made accessible.
     *
     * @param clazz
     *            the class to search from
     * @param name
     *            the method name
     * @param params
     *            the parameter types
     * @return Method or {@code null}
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... params) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
            }
        }
        return null;
    }

    /**
     * Get a declared field of a class or of one of its superclasses.
     *
     * @param clazz
     *            the class to search from
     * @param name
     *            the field name
     * @param accessible
     *            whether the field is made accessible
     * @return Field or {@code null}
     */
    public static Field getField(Class<?> clazz, String name, boolean accessible) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (accessible) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        return null;
    }

    /**
     * Call a method without arguments on an object.
     *
     * @param object
     *            the object to call the method on
     * @param name
     *            the method name
     * @return the method's result, or {@code null} when there is no such method or the call fails
     */
    public static Object makePerform(Object object, String name) {
        Method method = getMethod(object.getClass(), name);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(object);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
