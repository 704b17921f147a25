package com.welvinia.autoblock.core.lib.nbt.internal;

/**
 * Gives the running server's names for the classes and methods that the
 * plug-in looks up by reflection. The servers this runs on use the names as
 * given, so they come back unchanged.
 */
public class MethodResolver {

    /**
     * @param name
     *            the method name as written in the plug-in
     * @param owner
     *            the class that declares the method
     * @param params
     *            the method's parameter types
     * @return the server's name of the method
     */
    public static String resolveMethodName(String name, Class<?> owner, Class<?>[] params) {
        return name;
    }

    /**
     * @param name
     *            the fully qualified class name as written in the plug-in
     * @return the server's name of the class
     */
    public static String resolveClassName(String name) {
        return name;
    }
}
