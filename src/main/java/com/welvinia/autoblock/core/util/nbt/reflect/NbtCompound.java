/*
 * Holds one public static boolean, flowFlag, false until some code sets it.
 */
package com.welvinia.autoblock.core.util.nbt.reflect;

public class NbtCompound {

    public static boolean flowFlag;
}
