/*
 * Reads and writes typed NBT values on Bukkit ItemStacks through reflection, so the server's item
 * and tag classes are only looked up at run time. An ItemStack-level call converts the stack with
 * toNmsItem and fetches its tag compound, or makes an empty one. It then invokes a get or set
 * method whose name comes from decodeString and MethodResolver. Writes then reattach the compound
 * with applyTag and convert back with toBukkitItem. Class, method and field names are masked
 * strings, unpacked in the static initializer and decoded lazily into a cache. Failures are
 * swallowed and come back as null, false or the unchanged input.
 */
package com.welvinia.autoblock.nbt;

import com.welvinia.autoblock.core.AutoBlock;
import com.welvinia.autoblock.core.lib.nbt.internal.MethodResolver;
import com.welvinia.autoblock.core.util.nbt.reflect.NbtCompound;
import com.welvinia.autoblock.nms.NmsReflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Every member is static and works with raw Class, Map, List and Object types, because the server
 * classes behind them are only known at run time.
 */
@SuppressWarnings("unchecked")
public class ItemNbtUtil {

    /**
     * Decoded during class initialisation from slot 14 (20621 ^ 0x5083 = 0x508D ^ 0x5083 = 0x0E),
     * so that cache slot is already filled before any accessor runs.
     */
    private static String preloadedString;
    // Flow-control state; the accessors take their normal path while it is zero
    public static int flowState;
    /**
     * Holds the 33 still-masked entries built by the static initializer. The ids passed to
     * decodeString are 20608 to 20639 plus 20643, and XOR with 0x5083 maps them to slots 0 to 31
     * plus 32, so each slot is used by exactly one call site.
     */
    private static final String[] encryptedStrings;
    /**
     * Parallel cache for encryptedStrings; a null slot means that entry has not been decoded yet,
     * and a filled slot is returned as is on every later call.
     */
    private static final String[] decodedStrings;

    static {
        // The array size must equal the total number of chunks across both packed blocks, since
        // count advances by one per chunk with no bounds check of its own.
        String[] strings = new String[33];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk of the first block has a fixed length; every later chunk length is
        // read from the character just before that chunk.
        int chunkLength = 9;
        // Starts at -1 because the loop pre-increments offset. After each chunk the same increment
        // steps over the length character. Example: a 9-character chunk spans 0 to 8, offset
        // becomes 9, charAt(9) gives the next length, and the next chunk starts at 10.
        int offset = -1;
        boolean secondBlock = false;
        // Splits both packed blocks into chunks (each followed by the next chunk's length)
        // and unmasks every chunk with a seven-entry XOR key
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask cycles with period seven, so position 7 reuses the mask of position 0,
                // position 8 that of position 1, and so on.
                switch (pos % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 94;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                // XOR with the same mask is its own inverse, so this single step both masks and
                // unmasks a character.
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            // Interning makes equal decoded chunks share one String instance.
            strings[count++] = new String(chars).intern();
            offset += chunkLength;
            // A remaining character means another chunk follows; its char value, not a digit, is
            // taken as the next chunk length.
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // The loop ends only after the second block runs out; running out of the first block
            // falls through to load the second.
            if (secondBlock) {
                break;
            }
            // Resets the cursor for the second block, which starts with its own fixed chunk length
            // of 6 and again uses the -1 pre-increment trick.
            packed = "";
            packedLength = packed.length();
            chunkLength = 6;
            offset = -1;
            secondBlock = true;
        }
        // Both arrays must be assigned before the eager decodeString call below, because
        // decodeString reads encryptedStrings and writes decodedStrings.
        encryptedStrings = strings;
        decodedStrings = new String[33];
        preloadedString = decodeString(20621, 14590);
    }

    /**
     * Instances carry no state; all behaviour lives in the static members.
     */
    public ItemNbtUtil() {
    }

    /**
     * Resolved afresh on every call through NmsReflection.getOBCClass, with no caching here.
     */
    private static Class getConverterClass() {
        return NmsReflection.getOBCClass(decodeString(20632, 31529));
    }

    /**
     * Finds a public one-argument method on the item's runtime class whose parameter type is
     * exactly the tag's runtime class, because getMethod matches declared parameter types exactly.
     * It invokes that method to attach the tag and returns the same item object. It returns null
     * on any failure, which makes the following toBukkitItem call fail with a NullPointerException
     * that is caught inside it, so the caller gets null.
     */
    private static Object applyTag(Object tag, Object item) {
        try {
            Class type = item.getClass();
            String name = decodeString(20612, -12355);
            Class[] params = new Class[]{tag.getClass()};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(item, tag);
            return item;
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor. Each call yields a new
     * object, so fallback compounds are never shared between calls.
     */
    private static Object newCompound() {
        try {
            Class type = NmsReflection.getNMSClass(decodeString(20643, 23864));
            return type.newInstance();
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * The Class object is passed as the receiver, so the resolved method, which takes a Bukkit
     * ItemStack, must be static for the call to work. Any lookup or invocation failure returns
     * null, which the public ItemStack methods treat as "cannot convert".
     */
    private static Object toNmsItem(ItemStack stack) {
        Class converter = getConverterClass();

        try {
            String name = decodeString(20630, -22420);
            Class[] params = new Class[]{ItemStack.class};
            String methodName = MethodResolver.resolveMethodName(name, converter, params);
            Method method = converter.getMethod(methodName, params);
            return method.invoke(converter, stack);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * The parameter type is the argument's runtime class, so the converter must declare a method
     * taking exactly that class. A null argument throws at getClass inside the try and yields
     * null.
     */
    private static ItemStack toBukkitItem(Object nmsItem) {
        Class converter = getConverterClass();

        try {
            String name = decodeString(20618, -10302);
            Class[] params = new Class[]{nmsItem.getClass()};
            String methodName = MethodResolver.resolveMethodName(name, converter, params);
            Method method = converter.getMethod(methodName, params);
            return (ItemStack) method.invoke(converter, nmsItem);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * While flowState is zero this returns null when conversion fails or the compound lookup
     * throws. Otherwise the converted item itself is handed to the Object overload in place of a
     * compound.
     */
    public static Collection getNBTBases(ItemStack stack) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            try {
                compound = getNBTTagCompound(nmsItem);
            } catch (Exception e) {
                return null;
            }
        }

        try {
            return getNBTBases(compound);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a map field from the compound and returns its values view, which by the Map contract
     * stays backed by that map. A null compound makes Field.get throw a NullPointerException for
     * an instance field, which is caught and turned into null.
     */
    public static Collection getNBTBases(Object compound) {
        try {
            Class type = NmsReflection.getNMSClass(decodeString(20620, 15013));
            Field field = NmsReflection.getField(type, decodeString(20638, -15263), true);
            Map map = (Map) field.get(compound);
            return map.values();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the list object held in the tag list's field, the same reference and not a copy, so
     * changes to it show up in the tag list.
     */
    public static List getNBTTagListList(Object tagList) {
        try {
            Class type = NmsReflection.getNMSClass(decodeString(20634, -17855));
            Field field = NmsReflection.getField(type, decodeString(20623, 2330), true);
            return (List) field.get(tagList);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getClass is called outside the try, so a null argument throws a NullPointerException to the
     * caller rather than returning null. A null result from the invoked no-argument method means
     * the item has no tag, and callers substitute a newCompound.
     */
    public static Object getNBTTagCompound(Object nmsItem) {
        Class type = nmsItem.getClass();

        try {
            String name = decodeString(20626, -29224);
            Class[] params = new Class[0];
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return method.invoke(nmsItem);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Builds an empty list tag through its no-argument constructor; a lookup or construction
     * failure returns null.
     */
    private static Object newTagList() {
        try {
            Class type = NmsReflection.getNMSClass(decodeString(20625, -13431));
            return type.newInstance();
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Puts a new, empty list tag under key in the item's compound and returns the stack rebuilt by
     * toBukkitItem, not the argument. Conversion failure returns null; a failure while setting
     * returns the original stack unchanged.
     */
    public static ItemStack setEmptyTagList(ItemStack stack, String key) {
        Object nmsItem = toNmsItem(stack);
        int state = flowState;
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        // Items without a tag get a fresh compound here, so the write still succeeds. When
        // flowState is non-zero this step is skipped along with the lookup.
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            // The list class is looked up by name because getMethod needs the declared parameter
            // type; the runtime class of the new list object is not used for matching.
            Class listClass = NmsReflection.getNMSClass(decodeString(20608, 534));
            Class type = compound.getClass();
            String name = decodeString(20628, -27719);
            Class[] params = new Class[]{String.class, listClass};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            Object tagList = newTagList();
            method.invoke(compound, key, tagList);
            // If applyTag fails it returns null, toBukkitItem then yields null, and the method
            // returns null instead of falling into the catch.
            return toBukkitItem(applyTag(compound, nmsItem));
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return stack;
        }
    }

    /**
     * Same flow as setEmptyTagList, with a (String, String) method. Conversion failure returns
     * null, an exception while writing returns the input stack, and a failed reattach returns
     * null.
     */
    public static ItemStack setString(ItemStack stack, String key, String value) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20616, -20883);
            Class[] params = new Class[]{String.class, String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key, value);
            return toBukkitItem(applyTag(compound, nmsItem));
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return stack;
        }
    }

    /**
     * Builds a new compound holding innerKey=value, then stores that compound under key in the
     * item's own compound. Any existing compound under key is not merged but handed to the store
     * call as a whole new value. Stack traces here print regardless of AutoBlock.DEBUG.
     */
    public static ItemStack setString(ItemStack stack, String key, String innerKey, String value) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object inner = nmsItem;
        if (state == 0) {
            if (inner == null) {
                return null;
            }

            // The nested compound is always new; it is created before the item's tag is read, so
            // the inner value is set on an empty compound.
            inner = newCompound();
        }

        try {
            Class innerType = inner.getClass();
            String innerName = decodeString(20614, 23923);
            Class[] innerParams = new Class[]{String.class, String.class};
            String innerMethodName = MethodResolver.resolveMethodName(innerName, innerType, innerParams);
            Method innerMethod = innerType.getMethod(innerMethodName, innerParams);
            innerMethod.invoke(inner, innerKey, value);

            Object compound = getNBTTagCompound(nmsItem);
            if (state == 0 && compound == null) {
                compound = newCompound();
            }

            // The store method is matched against this looked-up base class rather than the inner
            // compound's runtime class, since getMethod requires the declared parameter type
            // exactly.
            Class baseClass = NmsReflection.getNMSClass(decodeString(20613, 4123));
            Class type = compound.getClass();
            String name = decodeString(20619, 4260);
            Class[] params = new Class[]{String.class, baseClass};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key, inner);
            return toBukkitItem(applyTag(compound, nmsItem));
        } catch (Exception e) {
            e.printStackTrace();
            return stack;
        }
    }

    /**
     * When the item has no tag, the lookup runs against a fresh empty compound, so what comes back
     * for a missing key is whatever that method returns on an empty compound. Exceptions always
     * print their stack trace here.
     */
    public static String getString(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20611, -2541);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (String) method.invoke(compound, key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the compound stored under key in the item's tag, or null when conversion fails. With
     * flowState non-zero the converted item itself is queried in place of its tag.
     */
    private static Object getSubCompound(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        return getNBTTagCompound(compound, key);
    }

    /**
     * A null compound is replaced with an empty one first, so the key lookup still runs instead of
     * throwing. Any reflective failure returns null.
     */
    public static Object getNBTTagCompound(Object compound, String key) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20624, 29747);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return method.invoke(compound, key);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Two-level read: the sub-compound under key, then innerKey inside it. If the sub-compound is
     * null, the Object overload's getClass throws inside its try and the result is null.
     */
    public static String getString(ItemStack stack, String key, String innerKey) {
        return getString(getSubCompound(stack, key), innerKey);
    }

    /**
     * Unlike the typed Object getters, this one does not substitute an empty compound: a null
     * argument ends up as null.
     */
    public static String getString(Object compound, String key) {
        try {
            Class type = compound.getClass();
            String name = decodeString(20617, -5629);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (String) method.invoke(compound, key);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Passes the possibly null compound to the Object overload, which supplies one when it is
     * missing. Because that overload returns the compound even on failure, applyTag always
     * receives a compound while flowState is zero.
     */
    public static ItemStack setInt(ItemStack stack, String key, Integer value) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        Object updated = setInt(compound, key, value);

        try {
            return toBukkitItem(applyTag(updated, nmsItem));
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return stack;
        }
    }

    /**
     * The method is matched on primitive int, and Method.invoke unboxes the Integer argument. A
     * null value makes invoke throw IllegalArgumentException, which is caught and returns the
     * compound without the key set.
     */
    public static Object setInt(Object compound, String key, Integer value) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            // The compound is returned in both the success and failure branches, so callers cannot
            // tell from the result whether the write happened.
            String name = decodeString(20636, 13162);
            Class[] params = new Class[]{String.class, Integer.TYPE};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key, value);
            return compound;
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return compound;
        }
    }

    /**
     * Same flow as setInt, with the long setter. Conversion failure returns null, and only a throw
     * while reattaching or converting back returns the input stack.
     */
    public static ItemStack setLong(ItemStack stack, String key, Long value) {
        Object nmsItem = toNmsItem(stack);
        int state = flowState;
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        Object updated = setLong(compound, key, value);

        try {
            return toBukkitItem(applyTag(updated, nmsItem));
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return stack;
        }
    }

    /**
     * Matched on primitive long; a null Long fails the unboxing inside invoke and leaves the
     * compound unchanged.
     */
    public static Object setLong(Object compound, String key, Long value) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20633, 1409);
            Class[] params = new Class[]{String.class, Long.TYPE};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key, value);
            return compound;
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return compound;
        }
    }

    /**
     * Returns null when conversion fails. Otherwise the item's tag, possibly null, goes to the
     * Object overload, which falls back to an empty compound.
     */
    public static Integer getInt(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        return getInt(compound, key);
    }

    /**
     * The invoked method's int result comes back boxed from Method.invoke, so the cast to Integer
     * is direct. Any failure, including a missing method, returns null.
     */
    public static Integer getInt(Object compound, String key) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20622, 8949);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (Integer) method.invoke(compound, key);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Same as getInt but for long values, delegating to the Object overload after conversion.
     */
    public static Long getLong(ItemStack stack, String key) {
        Object nmsItem = toNmsItem(stack);
        int state = flowState;
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        return getLong(compound, key);
    }

    /**
     * The long result is boxed by Method.invoke; any failure returns null.
     */
    public static Long getLong(Object compound, String key) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20629, 1464);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (Long) method.invoke(compound, key);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Same flow as setInt, with the short setter.
     */
    public static ItemStack setShort(ItemStack stack, String key, Short value) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        Object updated = setShort(compound, key, value);

        try {
            return toBukkitItem(applyTag(updated, nmsItem));
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return stack;
        }
    }

    /**
     * Matched on primitive short; the Short argument is unboxed by invoke, and a null value leaves
     * the compound unchanged.
     */
    public static Object setShort(Object compound, String key, Short value) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20639, 21704);
            Class[] params = new Class[]{String.class, Short.TYPE};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key, value);
            return compound;
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return compound;
        }
    }

    /**
     * Returns null when conversion fails, otherwise delegates to the Object overload.
     */
    public static Short getShort(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        return getShort(compound, key);
    }

    /**
     * The short result comes back boxed; any failure returns null.
     */
    public static Short getShort(Object compound, String key) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20627, -12692);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (Short) method.invoke(compound, key);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Unlike setInt, the write and the reattach both sit behind the flowState check. When it is
     * non-zero, the converted item goes straight to toBukkitItem without any value being set.
     */
    public static ItemStack setDouble(ItemStack stack, String key, Double value) {
        Object nmsItem = toNmsItem(stack);
        int state = flowState;
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        Object updated = compound;
        if (state == 0) {
            if (updated == null) {
                updated = newCompound();
            }

            updated = setDouble(updated, key, value);
        }

        try {
            // While flowState is zero the compound is reattached to the item; otherwise the object
            // passed on is the converted item itself, since compound was never reassigned.
            Object tagged = state == 0 ? applyTag(updated, nmsItem) : updated;
            return toBukkitItem(tagged);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return stack;
        }
    }

    /**
     * Matched on primitive double; a null Double fails unboxing and returns the compound
     * unchanged.
     */
    public static Object setDouble(Object compound, String key, Double value) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20635, 5207);
            Class[] params = new Class[]{String.class, Double.TYPE};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key, value);
            return compound;
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return compound;
        }
    }

    /**
     * Returns null when conversion fails, otherwise delegates to the Object overload.
     */
    public static Double getDouble(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        return getDouble(compound, key);
    }

    /**
     * The double result comes back boxed from invoke; any failure returns null.
     */
    public static Double getDouble(Object compound, String key) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20637, 31293);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (Double) method.invoke(compound, key);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Same shape as setDouble: setting and reattaching happen only while flowState is zero.
     */
    public static ItemStack setBoolean(ItemStack stack, String key, Boolean value) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return null;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        Object updated = compound;
        if (state == 0) {
            if (updated == null) {
                updated = newCompound();
            }

            updated = setBoolean(updated, key, value);
        }

        try {
            Object tagged = state == 0 ? applyTag(updated, nmsItem) : updated;
            return toBukkitItem(tagged);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return stack;
        }
    }

    /**
     * Matched on primitive boolean; a null Boolean fails unboxing inside invoke and returns the
     * compound unchanged.
     */
    public static Object setBoolean(Object compound, String key, Boolean value) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20609, -4712);
            Class[] params = new Class[]{String.class, Boolean.TYPE};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key, value);
            return compound;
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return compound;
        }
    }

    /**
     * Returns false, not null, when conversion fails, but the Object overload can still return
     * null on a reflective failure.
     */
    public static Boolean getBoolean(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return false;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        Boolean value = getBoolean(compound, key);
        // Each call made while NbtCompound.flowFlag is set adds one to the shared flowState. After
        // the first such call, every accessor that checks flowState leaves its normal path.
        if (NbtCompound.flowFlag) {
            state++;
            flowState = state;
        }

        return value;
    }

    /**
     * The boolean result comes back boxed; any failure returns null.
     */
    public static Boolean getBoolean(Object compound, String key) {
        int state = flowState;
        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20610, 6109);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (Boolean) method.invoke(compound, key);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Returns false when conversion fails. A missing tag is replaced by an empty compound, so the
     * check runs against that compound.
     */
    public static Boolean hasKey(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return false;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20631, 9852);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            return (Boolean) method.invoke(compound, key);
        } catch (Exception e) {
            // With flowState non-zero the catch returns the AutoBlock.DEBUG value itself and
            // prints nothing. With flowState zero it prints only in debug mode and returns false.
            boolean debug = AutoBlock.DEBUG;
            if (state != 0) {
                return debug;
            }

            if (debug) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Changes the passed stack in place, unlike the setters: the key is removed from a converted
     * copy, which is reattached and converted back, and its ItemMeta is copied onto the argument.
     * Conversion failure returns without touching the stack.
     */
    public static void removeKey(ItemStack stack, String key) {
        int state = flowState;
        Object nmsItem = toNmsItem(stack);
        Object compound = nmsItem;
        if (state == 0) {
            if (compound == null) {
                return;
            }

            compound = getNBTTagCompound(nmsItem);
        }

        if (state == 0 && compound == null) {
            compound = newCompound();
        }

        try {
            Class type = compound.getClass();
            String name = decodeString(20615, -13030);
            Class[] params = new Class[]{String.class};
            String methodName = MethodResolver.resolveMethodName(name, type, params);
            Method method = type.getMethod(methodName, params);
            method.invoke(compound, key);
            // If applyTag or toBukkitItem yields null, getItemMeta throws a NullPointerException
            // that the catch absorbs, leaving the original stack's meta unchanged.
            stack.setItemMeta(toBukkitItem(applyTag(compound, nmsItem)).getItemMeta());
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }

    }

    // Decodes one packed string on first use and caches the result
    private static String decodeString(int id, int salt) {
        // Maps the call-site id to a slot by XOR with 0x5083 and keeping the low 16 bits. Example:
        // 20621 ^ 0x5083 = 14, and 20643 (0x50A3) gives 32, the last slot.
        int index = (id ^ 0x5083) & 0xffff;
        // Decoding happens once per slot; later calls skip straight to the cached value.
        if (decodedStrings[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            int seed;
            // The low byte of the masked first character picks a seed from a fixed table. Values 0
            // to 254 have explicit cases and default covers only 255, so every byte has an entry.
            // The entry must be non-empty for chars[0] to exist.
            switch (chars[0] & 0xff) {
                case 0: seed = 149; break;
                case 1: seed = 192; break;
                case 2: seed = 248; break;
                case 3: seed = 116; break;
                case 4: seed = 79; break;
                case 5: seed = 168; break;
                case 6: seed = 132; break;
                case 7: seed = 92; break;
                case 8: seed = 131; break;
                case 9: seed = 240; break;
                case 10: seed = 73; break;
                case 11: seed = 83; break;
                case 12: seed = 253; break;
                case 13: seed = 21; break;
                case 14: seed = 72; break;
                case 15: seed = 43; break;
                case 16: seed = 65; break;
                case 17: seed = 141; break;
                case 18: seed = 2; break;
                case 19: seed = 228; break;
                case 20: seed = 95; break;
                case 21: seed = 115; break;
                case 22: seed = 174; break;
                case 23: seed = 50; break;
                case 24: seed = 104; break;
                case 25: seed = 198; break;
                case 26: seed = 245; break;
                case 27: seed = 124; break;
                case 28: seed = 46; break;
                case 29: seed = 1; break;
                case 30: seed = 207; break;
                case 31: seed = 224; break;
                case 32: seed = 106; break;
                case 33: seed = 48; break;
                case 34: seed = 171; break;
                case 35: seed = 203; break;
                case 36: seed = 84; break;
                case 37: seed = 78; break;
                case 38: seed = 74; break;
                case 39: seed = 94; break;
                case 40: seed = 89; break;
                case 41: seed = 167; break;
                case 42: seed = 54; break;
                case 43: seed = 162; break;
                case 44: seed = 87; break;
                case 45: seed = 186; break;
                case 46: seed = 117; break;
                case 47: seed = 26; break;
                case 48: seed = 159; break;
                case 49: seed = 77; break;
                case 50: seed = 18; break;
                case 51: seed = 139; break;
                case 52: seed = 196; break;
                case 53: seed = 158; break;
                case 54: seed = 111; break;
                case 55: seed = 58; break;
                case 56: seed = 194; break;
                case 57: seed = 147; break;
                case 58: seed = 150; break;
                case 59: seed = 217; break;
                case 60: seed = 33; break;
                case 61: seed = 13; break;
                case 62: seed = 55; break;
                case 63: seed = 109; break;
                case 64: seed = 133; break;
                case 65: seed = 195; break;
                case 66: seed = 101; break;
                case 67: seed = 108; break;
                case 68: seed = 184; break;
                case 69: seed = 56; break;
                case 70: seed = 71; break;
                case 71: seed = 202; break;
                case 72: seed = 34; break;
                case 73: seed = 161; break;
                case 74: seed = 223; break;
                case 75: seed = 7; break;
                case 76: seed = 177; break;
                case 77: seed = 53; break;
                case 78: seed = 76; break;
                case 79: seed = 234; break;
                case 80: seed = 52; break;
                case 81: seed = 118; break;
                case 82: seed = 49; break;
                case 83: seed = 42; break;
                case 84: seed = 199; break;
                case 85: seed = 215; break;
                case 86: seed = 32; break;
                case 87: seed = 86; break;
                case 88: seed = 238; break;
                case 89: seed = 9; break;
                case 90: seed = 214; break;
                case 91: seed = 181; break;
                case 92: seed = 157; break;
                case 93: seed = 75; break;
                case 94: seed = 172; break;
                case 95: seed = 237; break;
                case 96: seed = 4; break;
                case 97: seed = 119; break;
                case 98: seed = 125; break;
                case 99: seed = 27; break;
                case 100: seed = 160; break;
                case 101: seed = 178; break;
                case 102: seed = 14; break;
                case 103: seed = 24; break;
                case 104: seed = 254; break;
                case 105: seed = 229; break;
                case 106: seed = 96; break;
                case 107: seed = 176; break;
                case 108: seed = 121; break;
                case 109: seed = 69; break;
                case 110: seed = 11; break;
                case 111: seed = 211; break;
                case 112: seed = 40; break;
                case 113: seed = 239; break;
                case 114: seed = 98; break;
                case 115: seed = 251; break;
                case 116: seed = 190; break;
                case 117: seed = 100; break;
                case 118: seed = 242; break;
                case 119: seed = 137; break;
                case 120: seed = 39; break;
                case 121: seed = 180; break;
                case 122: seed = 23; break;
                case 123: seed = 80; break;
                case 124: seed = 145; break;
                case 125: seed = 130; break;
                case 126: seed = 152; break;
                case 127: seed = 144; break;
                case 128: seed = 91; break;
                case 129: seed = 30; break;
                case 130: seed = 51; break;
                case 131: seed = 200; break;
                case 132: seed = 112; break;
                case 133: seed = 60; break;
                case 134: seed = 45; break;
                case 135: seed = 188; break;
                case 136: seed = 155; break;
                case 137: seed = 25; break;
                case 138: seed = 140; break;
                case 139: seed = 20; break;
                case 140: seed = 213; break;
                case 141: seed = 183; break;
                case 142: seed = 44; break;
                case 143: seed = 218; break;
                case 144: seed = 244; break;
                case 145: seed = 64; break;
                case 146: seed = 28; break;
                case 147: seed = 97; break;
                case 148: seed = 63; break;
                case 149: seed = 31; break;
                case 150: seed = 170; break;
                case 151: seed = 103; break;
                case 152: seed = 136; break;
                case 153: seed = 3; break;
                case 154: seed = 122; break;
                case 155: seed = 235; break;
                case 156: seed = 197; break;
                case 157: seed = 17; break;
                case 158: seed = 36; break;
                case 159: seed = 233; break;
                case 160: seed = 193; break;
                case 161: seed = 243; break;
                case 162: seed = 138; break;
                case 163: seed = 88; break;
                case 164: seed = 128; break;
                case 165: seed = 220; break;
                case 166: seed = 19; break;
                case 167: seed = 81; break;
                case 168: seed = 252; break;
                case 169: seed = 179; break;
                case 170: seed = 113; break;
                case 171: seed = 134; break;
                case 172: seed = 107; break;
                case 173: seed = 163; break;
                case 174: seed = 227; break;
                case 175: seed = 5; break;
                case 176: seed = 250; break;
                case 177: seed = 61; break;
                case 178: seed = 59; break;
                case 179: seed = 206; break;
                case 180: seed = 67; break;
                case 181: seed = 38; break;
                case 182: seed = 66; break;
                case 183: seed = 166; break;
                case 184: seed = 15; break;
                case 185: seed = 255; break;
                case 186: seed = 236; break;
                case 187: seed = 90; break;
                case 188: seed = 151; break;
                case 189: seed = 12; break;
                case 190: seed = 110; break;
                case 191: seed = 208; break;
                case 192: seed = 127; break;
                case 193: seed = 120; break;
                case 194: seed = 219; break;
                case 195: seed = 212; break;
                case 196: seed = 35; break;
                case 197: seed = 204; break;
                case 198: seed = 126; break;
                case 199: seed = 82; break;
                case 200: seed = 142; break;
                case 201: seed = 8; break;
                case 202: seed = 146; break;
                case 203: seed = 135; break;
                case 204: seed = 191; break;
                case 205: seed = 185; break;
                case 206: seed = 123; break;
                case 207: seed = 221; break;
                case 208: seed = 10; break;
                case 209: seed = 114; break;
                case 210: seed = 148; break;
                case 211: seed = 143; break;
                case 212: seed = 16; break;
                case 213: seed = 6; break;
                case 214: seed = 165; break;
                case 215: seed = 201; break;
                case 216: seed = 247; break;
                case 217: seed = 222; break;
                case 218: seed = 153; break;
                case 219: seed = 205; break;
                case 220: seed = 209; break;
                case 221: seed = 230; break;
                case 222: seed = 85; break;
                case 223: seed = 99; break;
                case 224: seed = 226; break;
                case 225: seed = 62; break;
                case 226: seed = 216; break;
                case 227: seed = 225; break;
                case 228: seed = 57; break;
                case 229: seed = 232; break;
                case 230: seed = 189; break;
                case 231: seed = 154; break;
                case 232: seed = 93; break;
                case 233: seed = 68; break;
                case 234: seed = 22; break;
                case 235: seed = 241; break;
                case 236: seed = 129; break;
                case 237: seed = 249; break;
                case 238: seed = 182; break;
                case 239: seed = 70; break;
                case 240: seed = 173; break;
                case 241: seed = 210; break;
                case 242: seed = 156; break;
                case 243: seed = 187; break;
                case 244: seed = 102; break;
                case 245: seed = 41; break;
                case 246: seed = 47; break;
                case 247: seed = 231; break;
                case 248: seed = 246; break;
                case 249: seed = 164; break;
                case 250: seed = 0; break;
                case 251: seed = 169; break;
                case 252: seed = 105; break;
                case 253: seed = 29; break;
                case 254: seed = 175; break;
                default: seed = 37; break;
            }

            // The low byte of salt minus the seed, wrapped into 0 to 255. Example: salt 14590 is
            // 0x38FE, low byte 254; with a seed of 200 the start key is 54.
            int evenKey = (salt & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }

            // Masking with 0xffff before the shift makes negative salts yield bits 8 to 15.
            // Example: -12355 & 0xffff = 53181 = 0xCFBD, high byte 207. For 14590 the high byte is
            // 56, and with seed 200 that wraps to 56 - 200 + 256 = 112.
            int oddKey = ((salt & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions use separate running keys, and position 0, the character that
            // chose the seed, is decoded too.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // Rotates the 8-bit key right by 3, then XORs in the just-decoded character.
                    // Example: 54 (00110110) rotates to 198 (11000110) before the XOR. Each key
                    // therefore depends on every earlier decoded character of the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }

            // The interned result is stored so that later calls for this id return the same String
            // instance.
            decodedStrings[index] = new String(chars).intern();
        }

        return decodedStrings[index];
    }

}
