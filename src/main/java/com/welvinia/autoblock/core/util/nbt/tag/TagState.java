/*
 * Holds one public static boolean, toggled, false until some code sets it.
 */
package com.welvinia.autoblock.core.util.nbt.tag;

public class TagState {

    public static boolean toggled;
}
