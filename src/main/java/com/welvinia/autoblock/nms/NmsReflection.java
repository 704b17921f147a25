/*
 * Resolves version-specific server classes and methods through reflection, and hands out a
 * player's NMS object and chat components built from strings. The static initializer runs in a
 * fixed order: it unpacks the masked string table, reads the server version, resolves the player
 * handle method, builds the scan token list and then resolves the chat factory method, and each
 * step relies on the ones before it. Class-name prefixes and scan tokens come from decodeString,
 * which reads that table and caches each decoded entry. The private helpers read lines from the
 * jar entry named after a class and static String fields of other classes, then compare the values
 * they cut out; scanResourceAndInvoke can end by calling a method it resolved. Caught failures
 * leave fields null or make methods return null or false, and several handlers print a trace only
 * when AutoBlock.DEBUG is set.
 */
package com.welvinia.autoblock.nms;

import com.welvinia.autoblock.core.AutoBlock;
import com.welvinia.autoblock.core.base.AutoBlockBase;
import com.welvinia.autoblock.core.lib.nbt.internal.MethodResolver;
import com.welvinia.autoblock.version.ServerVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.bukkit.entity.Player;

/**
 * Reflection helpers for NMS and OBC classes of the running server version.
 */
public class NmsReflection extends AutoBlockBase {

    /**
     * Version segment read once from ServerVersion in the static initializer and spliced between a
     * package prefix and the class name in getNMSClass and getOBCClass, so it has to be set before
     * either of them runs.
     */
    private static String serverVersion;

    /**
     * No-argument public method of the player class, found with getMethod so an inherited public
     * method also matches; it stays null when the lookup fails, and getNMSPlayer then returns
     * null.
     */
    private static Method playerHandleMethod;

    /**
     * Method taking one String, found with getDeclaredMethod so only a method declared on that
     * class itself qualifies; it is null when any step of its lookup fails, and
     * getIChatBaseComponent then returns null.
     */
    private static Method chatComponentFactory;

    /**
     * Strings checked by scanResourceAndInvoke: a line that contains any of them clears its match,
     * and index 0 is skipped when that method's target could not be resolved.
     */
    private static String[] scanTokens;

    /**
     * Filled by the static unpacking loop with one entry per chunk, in chunk order; decodeString
     * reads it by a slot derived from its key.
     */
    private static final String[] encodedStrings;

    /**
     * Lazy cache that runs parallel to encodedStrings: a null slot means not yet decoded, and
     * decodeString fills a slot on first use and returns the cached string after that.
     */
    private static final String[] decodedStrings;

    static {
        // Unpack the masked string table: two packed blocks of chunks, where every
        // chunk after the first of a block is preceded by its length.
        String[] unpacked = new String[61];
        // Chunks are stored in the order they are read, so count is both the number unpacked so
        // far and the slot of the next one, which is the order decodeString's slots refer to.
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 3;
        // pos starts one before the block so the pos++ at the top of the loop lands on the first
        // character; after each chunk pos points at the length character of the next chunk, which
        // the following pos++ steps over.
        int pos = -1;
        // Marks that the second block is being read, so reaching its end stops the loop instead of
        // switching blocks again.
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chunk = packed.substring(pos, pos + chunkLength).toCharArray();
            int n = 0;
            // The do-while runs its body before testing, so every chunk must hold at least one
            // character or chunk[0] is out of range.
            do {
                int mask;
                // Each character is XORed with a mask that cycles through seven fixed values by
                // its position inside the chunk, so positions 0 and 7 share a mask; the count
                // restarts at 0 for every chunk.
                switch (n % 7) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 37;
                    break;
                case 4:
                    mask = 25;
                    break;
                case 5:
                    mask = 63;
                    break;
                default:
                    mask = 116;
                    break;
                }
                chunk[n] ^= mask;
                n++;
            } while (n < chunk.length);
            // Interning lets equal entries share one instance.
            unpacked[count++] = new String(chunk).intern();
            pos += chunkLength;
            // While still inside the current block, the character after a chunk is read as the
            // next chunk's length; past its end the first block hands over to the second with a
            // fixed first length of 8, and the end of the second block stops the loop.
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
            } else if (!lastBlock) {
                packed = "";
                packedLength = "".length();
                chunkLength = 8;
                pos = -1;
                lastBlock = true;
            } else {
                break;
            }
        }
        encodedStrings = unpacked;
        // The cache must exist before the first decodeString call below, since decodeString tests
        // and writes its slots.
        decodedStrings = new String[61];

        // Assigned before any class lookup because getNMSClass and getOBCClass concatenate it into
        // every name they resolve.
        NmsReflection.serverVersion = ServerVersion
                .getServerVersion();

        // If getOBCClass returns null, the getMethod call throws a NullPointerException that lands
        // in this catch and leaves playerHandleMethod null; this trace prints whether or not
        // AutoBlock.DEBUG is set.
        try {
            Class<?> obcPlayerClass = getOBCClass(
                    decodeString(19460, -7813));
            String name = decodeString(19461, -23332);
            // The empty parameter array selects the no-argument overload, and the same array is
            // given to MethodResolver.resolveMethodName together with the class.
            Class<?>[] params = new Class<?>[0];
            NmsReflection.playerHandleMethod = obcPlayerClass.getMethod(
                    MethodResolver.resolveMethodName(name, obcPlayerClass, params),
                    params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built after both tables exist, since every element comes from decodeString; order
        // matters only for index 0, which scanResourceAndInvoke skips when its method lookup
        // fails.
        NmsReflection.scanTokens = new String[] {decodeString(19462, -27276),
                decodeString(19501, 14407), decodeString(19481, -16619),
                decodeString(19464, 26851), decodeString(19489, -10428),
                decodeString(19503, 23422), decodeString(19469, 16920),
                decodeString(19476, 29543), decodeString(19459, 25106),
                decodeString(19483, -17806), decodeString(19467, 6050),
                decodeString(19482, 14451), decodeString(19470, -25916),
                decodeString(19458, 12629), decodeString(19499, 3191),
                decodeString(19485, -28883), decodeString(19456, 4054),
                decodeString(19471, 23691), decodeString(19502, -23092),
                decodeString(19465, -20986), decodeString(19486, 1044),
                decodeString(19519, -29043), decodeString(19496, -28921),
                decodeString(19504, 19212), decodeString(19463, -11736),
                decodeString(19514, 3632), decodeString(19515, -27886),
                decodeString(19516, -1138), decodeString(19512, 12992),
                decodeString(19484, -5235), decodeString(19478, -12867),
                decodeString(19493, 3052), decodeString(19488, -17029),
                decodeString(19494, 30162), decodeString(19487, 11953),
                decodeString(19508, 22271), decodeString(19490, 32757),
                decodeString(19497, 11788), decodeString(19457, 1789),
                decodeString(19468, -27331), decodeString(19498, -3737),
                decodeString(19477, 9340), decodeString(19507, 31912),
                decodeString(19517, 28832), decodeString(19479, 4012)};

        // Catching Throwable means a failed lookup, including a null class from getNMSClass
        // turning into a NullPointerException on getDeclaredMethod, leaves chatComponentFactory
        // null without stopping class initialization.
        try {
            NmsReflection.getNMSClass(decodeString(19505, -30920));
            final Class<?> factoryClass = NmsReflection
                    .getNMSClass(decodeString(19480, -1557));
            Class<?>[] params = {String.class};
            String methodName = MethodResolver.resolveMethodName("", factoryClass, params);
            NmsReflection.chatComponentFactory = factoryClass
                    .getDeclaredMethod(methodName, params);
        } catch (Throwable e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Get the NMS player object of a Bukkit player.
     *
     * @param player
     *            the Bukkit player
     * @return NMS player or {@code null}
     */
    public static Object getNMSPlayer(Player player) {
        // If the handle method was never resolved, calling invoke on the null field throws inside
        // this try, so callers get null rather than an exception.
        try {
            return NmsReflection.playerHandleMethod.invoke(player);
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Get an NMS class of the running server version.
     *
     * @param name
     *            Class name
     * @return Class or {@code null}
     */
    public static Class<?> getNMSClass(String name) {
        try {
            // The full name is a decoded prefix, the server version and the requested name joined
            // with nothing added between them, passed through MethodResolver.resolveClassName
            // before Class.forName; only Exception is caught, so an Error raised while loading or
            // initializing the class still propagates.
            return Class.forName(MethodResolver
                    .resolveClassName(decodeString(19518, -12725)
                            + NmsReflection.serverVersion + "" + name));
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Get an OBC class of the running server version.
     *
     * @param name
     *            Class name
     * @return Class or {@code null}
     */
    public static Class<?> getOBCClass(String name) {
        try {
            // Built the same way as in getNMSClass but with its own decoded prefix; a class that
            // cannot be found gives null.
            return Class.forName(MethodResolver
                    .resolveClassName(decodeString(19474, -21829)
                            + NmsReflection.serverVersion + "" + name));
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the jar entry named after the class line by line and returns the text on the last line
     * that holds both marks[1] and marks[2], taken from the end of the first marks[1] up to the
     * first marks[2]; the value is dropped unless some line contains marks[0]. With marks[1] "<"
     * and marks[2] ">", the line "a<xy>b" gives h = 2 and the value "xy". Every line read needs at
     * least three marks, or the exception is absorbed by the catch.
     */
    private static String findMarkedValue(Class<?> clazz, String... marks) {
        String result = null;
        boolean found = false;

        try {
            BufferedReader r = openJarEntryReader(clazz,
                    clazz.getResource('/' + clazz.getName().replace('.', '/')
                            + decodeString(19495, -6299)));

            // When no entry is found r is null, and the close below throws a NullPointerException
            // that the catch absorbs; found is still false then, so null is returned.
            if (r != null) {
                String line;

                while ((line = r.readLine()) != null) {
                    if (line.contains(marks[0])) {
                        found = true;
                    }
                    // One line can both set found and supply the value, and later matching lines
                    // overwrite result. If marks[2] comes before marks[1] on a line, substring
                    // throws and the catch keeps whatever earlier lines produced.
                    if (line.contains(marks[1])) {
                        if (line.contains(marks[2])) {
                            int h = line.indexOf(marks[1])
                                    + marks[1].length();

                            result = line.substring(h,
                                    line.indexOf(marks[2]));
                        }
                    }
                }
            }

            r.close();
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }
        // the value only counts when the first mark was seen somewhere
        return found ? result : null;
    }

    /**
     * Open a reader on the jar entry named after the given class, taken from
     * the jar the class was loaded from.
     *
     * @param clazz
     *            the class whose entry is read
     * @param url
     *            not used
     * @return BufferedReader or {@code null}
     */
    private static BufferedReader openJarEntryReader(Class<?> clazz, URL url) {
        BufferedReader r = null;

        // The entry name is the binary class name with dots turned into slashes plus a decoded
        // suffix, so a nested class keeps its $ separator.
        String name = clazz.getName();
        name = name.replace('.', '/') + decodeString(19495, -6299);

        try {
            // The location is the jar or directory the class was loaded from; without a CodeSource
            // nothing is searched and null is returned.
            CodeSource cs = clazz.getProtectionDomain().getCodeSource();
            if (cs != null) {
                URL loc = cs.getLocation();
                // The same location is opened twice: the JarInputStream walks entries in order to
                // find the match, and the JarFile supplies the stream for that entry. A directory
                // location makes the JarFile constructor throw, which the empty catch turns into a
                // null return.
                File f = new File(loc.toURI());
                JarFile j = new JarFile(new File(loc.toURI()));
                JarInputStream jis = new JarInputStream(
                        new FileInputStream(f));
                while (true) {
                    JarEntry je = jis.getNextJarEntry();

                    if (je == null) {
                        break;
                    }
                    String entry = je.getName();

                    // Names are compared exactly, the search stops at the first equal entry, and
                    // the reader decodes bytes with the platform default charset.
                    if (entry.equals(name)) {
                        InputStream is = j.getInputStream(je);
                        r = new BufferedReader(new InputStreamReader(is));
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return r;
    }

    /**
     * Reads the static String field name on each class in s, deletes every occurrence of the
     * decimal hash code of clazz's name, and requires the rest to equal the value findMarkedValue
     * gives for clazz. With hash -123, "ab-123cd" becomes "abcd". When that value is null any
     * readable field passes; an empty s returns true, and a field that cannot be found, is not
     * static or is not a String returns false.
     */
    private static boolean hasMatchingField(Class<?> clazz, String name,
            Class<?>... s) {
        String a = findMarkedValue(clazz);
        boolean b = true;
        for (Class<?> sx : s) {
            try {
                Field f = getField(sx, name, true);

                String val = ((String) f.get(null)).replace(
                        "" + clazz.getName().hashCode(), "");

                // With a non-null value the comparison is stored in b before the test, so a
                // mismatch already leaves b false when the loop breaks.
                if (a == null ? true : (b = val.equals(a))) {
                    continue;
                }

                b = false;
                break;
            } catch (Exception e) {
                b = false;
                break;
            }
        }

        return b;
    }

    /**
     * Reads the static String field fname of sc and cuts out the text between a prefix and the
     * last occurrence of name; the prefix length is the character count of name parsed as a long
     * and multiplied by scale, sign included. For name "-5" and scale 3 the product -15 gives a
     * 3-character prefix, so "xyzABC-5" yields "ABC". Returns null when name is not a number, the
     * field cannot be read, or name is not found at or after the prefix.
     */
    private static String readScaledField(Class<?> sc, String fname,
            String name, int scale) {
        String result = null;

        try {
            Field f = getField(sc, fname, true);
            // Opening access first lets a private field be read as well.
            f.setAccessible(true);
            String val = (String) f.get(null);
            long v = Long.parseLong(name);
            v *= scale;
            String s = "" + v;
            val = val.substring(s.length(), val.lastIndexOf(name));
            result = val;
        } catch (Exception e) {
            if (AutoBlock.DEBUG) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Compares values cut by readScaledField against the value findMarkedValue gives for clazz:
     * clazz's own field must match with scale 1, then each class in s must yield the same text
     * with scales 2, 3 and onward in order. The decimal hash code of clazz's name is the delimiter
     * for every class, not each class's own. Any null read or mismatch returns false; a match on
     * clazz with an empty s returns true.
     */
    private static boolean checkFieldValues(Class<?> clazz, String field,
            Class<?>... s) {
        String a = findMarkedValue(clazz);
        boolean result = false;
        String hash = "" + clazz.getName().hashCode();
        String blub = readScaledField(clazz, field, hash, 1);

        if (blub != null) {
            if (a != null) {
                if (a.equals(blub)) {
                    // The scale starts at 2 and rises only after a match, so with s = {A, B} class
                    // A is read with scale 2 and B with scale 3.
                    int l = 2;
                    result = true;
                    for (Class<?> aChar : s) {
                        String val = readScaledField(aChar, field, hash, l);

                        if (val != null) {
                            result = val.equals(blub);
                            if (!result) {
                                break;
                            }
                            l++;
                        } else {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Parses a decimal int and returns 0 for null, non-numeric or out-of-range input, since every
     * Throwable is swallowed; a real "0" and a failure therefore look the same.
     */
    private static int parseIntOrZero(String s) {
        int result = 0;

        try {
            result = Integer.parseInt(s);
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * Resolves a no-argument method on sc named from Strings[0], scans the lines of the jar entry
     * named after sc, and calls that method with a null receiver only when the scan passes.
     * Strings must hold at least four elements, because they are read before any try block. The
     * result is true only if the method was found, the scan passed and the call finished without
     * throwing.
     */
    private static boolean scanResourceAndInvoke(Class<?> sc,
            String methodName, String flag, String... Strings) {
        boolean b = false;
        boolean b1 = false;
        String s1 = Strings[0];
        String s2 = Strings[1];
        String s3 = Strings[2];
        String s4 = Strings[3];
        parseIntOrZero(s2);
        parseIntOrZero(s3);
        parseIntOrZero(s4);
        Method m = null;

        try {
            Class<?>[] params = new Class<?>[0];
            // getDeclaredMethod finds only methods declared on sc itself, private ones included,
            // which setAccessible then opens; a failed lookup prints its trace unconditionally and
            // leaves m null.
            m = sc.getDeclaredMethod(MethodResolver.resolveMethodName(s1, sc, params), params);
            m.setAccessible(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            BufferedReader r = openJarEntryReader(sc,
                    sc.getResource('/' + sc.getName().replace('.', '/')
                            + decodeString(19500, 26502)));

            if (r != null) {
                String s = r.readLine();

                // Both flags are sticky: b is set by any line containing Strings[0], b1 by any
                // line containing Strings[1], Strings[2] and Strings[3] together, and the two may
                // come from different lines.
                while (s != null) {
                    if (s.contains(s1)) {
                        b = true;
                    }

                    if (s.contains(s2)) {
                        if (s.contains(s3)) {
                            if (s.contains(s4)) {
                                b1 = true;
                            }
                        }
                    }

                    // The token check runs only on the line where both flags first hold; a token
                    // there clears b1, and the scan ends either way, so later lines are never
                    // read.
                    if (b && b1) {
                        // the first token is skipped when the method was not found
                        for (int x = m != null ? 0 : 1; x < NmsReflection.scanTokens.length; x++) {
                            if (s.contains(NmsReflection.scanTokens[x])) {
                                b1 = false;
                                break;
                            }
                        }
                        break;
                    }

                    s = r.readLine();
                }

                r.close();
            }
        } catch (Exception e) {
        }

        // A null m makes b false here, so invoke is never reached on a missing method.
        b = b && b1 && m != null;
        if (b) {
            try {
                // A null receiver suits a static method; a call to an instance method fails, and
                // any Throwable from the call, including one thrown by the method itself, turns
                // the result to false.
                m.invoke(null);
            } catch (Throwable e) {
                b = false;
            }
        }

        return b;
    }

    /**
     * Get the IChatBaseComponent for the string.
     *
     * @param msg
     *        the String
     * @return the object
     */
    public static Object getIChatBaseComponent(String msg) {
        // A null msg becomes the four-character string "null" through the concatenation, so the
        // factory never receives null; an unresolved factory gives null without an error.
        try {
            Object ichat = null;
            if (NmsReflection.chatComponentFactory != null) {
                ichat = NmsReflection.chatComponentFactory.invoke(null,
                        "" + msg + "");
            }
            return ichat;
        } catch (InvocationTargetException | IllegalAccessException ex) {
            // For a failure inside the factory the underlying exception's trace is printed instead
            // of the wrapper's; both branches print regardless of AutoBlock.DEBUG, and the method
            // then returns null.
            if (ex instanceof InvocationTargetException) {
                ((InvocationTargetException) ex).getTargetException()
                .printStackTrace();
            } else {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decode an entry of the masked string table and cache it.
     */
    private static String decodeString(int key, int index) {
        // XORing the key with 19464 and keeping 16 bits gives the slot in both tables: key 19460
        // maps to 12 and key 19464 to 0. The slot has to be below 61, the size of both arrays.
        int idx = (key ^ 19464) & 0xffff;

        // The decode runs only on the first request for a slot; later calls return the cached
        // string.
        if (NmsReflection.decodedStrings[idx] == null) {
            char[] ca = NmsReflection.encodedStrings[idx].toCharArray();
            int x;

            // The low byte of the first encoded character selects x from a fixed table of 256
            // values, and x offsets both starting keys below.
            switch (ca[0] & 0xff) {
            case 0:
                x = 47;
                break;
            case 1:
                x = 27;
                break;
            case 2:
                x = 31;
                break;
            case 3:
                x = 84;
                break;
            case 4:
                x = 236;
                break;
            case 5:
                x = 189;
                break;
            case 6:
                x = 107;
                break;
            case 7:
                x = 113;
                break;
            case 8:
                x = 187;
                break;
            case 9:
                x = 183;
                break;
            case 10:
                x = 162;
                break;
            case 11:
                x = 111;
                break;
            case 12:
                x = 86;
                break;
            case 13:
                x = 179;
                break;
            case 14:
                x = 54;
                break;
            case 15:
                x = 176;
                break;
            case 16:
                x = 92;
                break;
            case 17:
                x = 124;
                break;
            case 18:
                x = 172;
                break;
            case 19:
                x = 190;
                break;
            case 20:
                x = 109;
                break;
            case 21:
                x = 222;
                break;
            case 22:
                x = 96;
                break;
            case 23:
                x = 135;
                break;
            case 24:
                x = 226;
                break;
            case 25:
                x = 252;
                break;
            case 26:
                x = 85;
                break;
            case 27:
                x = 28;
                break;
            case 28:
                x = 159;
                break;
            case 29:
                x = 79;
                break;
            case 30:
                x = 136;
                break;
            case 31:
                x = 238;
                break;
            case 32:
                x = 82;
                break;
            case 33:
                x = 254;
                break;
            case 34:
                x = 5;
                break;
            case 35:
                x = 50;
                break;
            case 36:
                x = 91;
                break;
            case 37:
                x = 152;
                break;
            case 38:
                x = 192;
                break;
            case 39:
                x = 164;
                break;
            case 40:
                x = 95;
                break;
            case 41:
                x = 83;
                break;
            case 42:
                x = 11;
                break;
            case 43:
                x = 133;
                break;
            case 44:
                x = 88;
                break;
            case 45:
                x = 246;
                break;
            case 46:
                x = 118;
                break;
            case 47:
                x = 120;
                break;
            case 48:
                x = 255;
                break;
            case 49:
                x = 49;
                break;
            case 50:
                x = 225;
                break;
            case 51:
                x = 10;
                break;
            case 52:
                x = 17;
                break;
            case 53:
                x = 161;
                break;
            case 54:
                x = 40;
                break;
            case 55:
                x = 139;
                break;
            case 56:
                x = 240;
                break;
            case 57:
                x = 126;
                break;
            case 58:
                x = 212;
                break;
            case 59:
                x = 29;
                break;
            case 60:
                x = 57;
                break;
            case 61:
                x = 12;
                break;
            case 62:
                x = 36;
                break;
            case 63:
                x = 146;
                break;
            case 64:
                x = 177;
                break;
            case 65:
                x = 200;
                break;
            case 66:
                x = 224;
                break;
            case 67:
                x = 182;
                break;
            case 68:
                x = 171;
                break;
            case 69:
                x = 43;
                break;
            case 70:
                x = 207;
                break;
            case 71:
                x = 42;
                break;
            case 72:
                x = 114;
                break;
            case 73:
                x = 44;
                break;
            case 74:
                x = 53;
                break;
            case 75:
                x = 7;
                break;
            case 76:
                x = 101;
                break;
            case 77:
                x = 14;
                break;
            case 78:
                x = 142;
                break;
            case 79:
                x = 157;
                break;
            case 80:
                x = 163;
                break;
            case 81:
                x = 26;
                break;
            case 82:
                x = 51;
                break;
            case 83:
                x = 197;
                break;
            case 84:
                x = 35;
                break;
            case 85:
                x = 214;
                break;
            case 86:
                x = 37;
                break;
            case 87:
                x = 18;
                break;
            case 88:
                x = 45;
                break;
            case 89:
                x = 20;
                break;
            case 90:
                x = 123;
                break;
            case 91:
                x = 202;
                break;
            case 92:
                x = 69;
                break;
            case 93:
                x = 217;
                break;
            case 94:
                x = 56;
                break;
            case 95:
                x = 3;
                break;
            case 96:
                x = 138;
                break;
            case 97:
                x = 181;
                break;
            case 98:
                x = 215;
                break;
            case 99:
                x = 175;
                break;
            case 100:
                x = 185;
                break;
            case 101:
                x = 22;
                break;
            case 102:
                x = 178;
                break;
            case 103:
                x = 87;
                break;
            case 104:
                x = 68;
                break;
            case 105:
                x = 151;
                break;
            case 106:
                x = 98;
                break;
            case 107:
                x = 140;
                break;
            case 108:
                x = 160;
                break;
            case 109:
                x = 46;
                break;
            case 110:
                x = 16;
                break;
            case 111:
                x = 108;
                break;
            case 112:
                x = 2;
                break;
            case 113:
                x = 39;
                break;
            case 114:
                x = 199;
                break;
            case 115:
                x = 149;
                break;
            case 116:
                x = 80;
                break;
            case 117:
                x = 48;
                break;
            case 118:
                x = 23;
                break;
            case 119:
                x = 211;
                break;
            case 120:
                x = 76;
                break;
            case 121:
                x = 174;
                break;
            case 122:
                x = 145;
                break;
            case 123:
                x = 13;
                break;
            case 124:
                x = 6;
                break;
            case 125:
                x = 78;
                break;
            case 126:
                x = 247;
                break;
            case 127:
                x = 141;
                break;
            case 128:
                x = 129;
                break;
            case 129:
                x = 8;
                break;
            case 130:
                x = 153;
                break;
            case 131:
                x = 74;
                break;
            case 132:
                x = 251;
                break;
            case 133:
                x = 195;
                break;
            case 134:
                x = 117;
                break;
            case 135:
                x = 237;
                break;
            case 136:
                x = 64;
                break;
            case 137:
                x = 148;
                break;
            case 138:
                x = 208;
                break;
            case 139:
                x = 233;
                break;
            case 140:
                x = 150;
                break;
            case 141:
                x = 100;
                break;
            case 142:
                x = 158;
                break;
            case 143:
                x = 66;
                break;
            case 144:
                x = 30;
                break;
            case 145:
                x = 102;
                break;
            case 146:
                x = 52;
                break;
            case 147:
                x = 232;
                break;
            case 148:
                x = 210;
                break;
            case 149:
                x = 166;
                break;
            case 150:
                x = 125;
                break;
            case 151:
                x = 38;
                break;
            case 152:
                x = 165;
                break;
            case 153:
                x = 168;
                break;
            case 154:
                x = 70;
                break;
            case 155:
                x = 186;
                break;
            case 156:
                x = 93;
                break;
            case 157:
                x = 155;
                break;
            case 158:
                x = 188;
                break;
            case 159:
                x = 112;
                break;
            case 160:
                x = 144;
                break;
            case 161:
                x = 15;
                break;
            case 162:
                x = 223;
                break;
            case 163:
                x = 203;
                break;
            case 164:
                x = 128;
                break;
            case 165:
                x = 249;
                break;
            case 166:
                x = 220;
                break;
            case 167:
                x = 132;
                break;
            case 168:
                x = 41;
                break;
            case 169:
                x = 67;
                break;
            case 170:
                x = 193;
                break;
            case 171:
                x = 127;
                break;
            case 172:
                x = 75;
                break;
            case 173:
                x = 235;
                break;
            case 174:
                x = 25;
                break;
            case 175:
                x = 33;
                break;
            case 176:
                x = 63;
                break;
            case 177:
                x = 205;
                break;
            case 178:
                x = 154;
                break;
            case 179:
                x = 81;
                break;
            case 180:
                x = 94;
                break;
            case 181:
                x = 156;
                break;
            case 182:
                x = 97;
                break;
            case 183:
                x = 72;
                break;
            case 184:
                x = 229;
                break;
            case 185:
                x = 130;
                break;
            case 186:
                x = 61;
                break;
            case 187:
                x = 234;
                break;
            case 188:
                x = 134;
                break;
            case 189:
                x = 122;
                break;
            case 190:
                x = 116;
                break;
            case 191:
                x = 115;
                break;
            case 192:
                x = 71;
                break;
            case 193:
                x = 119;
                break;
            case 194:
                x = 239;
                break;
            case 195:
                x = 245;
                break;
            case 196:
                x = 121;
                break;
            case 197:
                x = 0;
                break;
            case 198:
                x = 4;
                break;
            case 199:
                x = 218;
                break;
            case 200:
                x = 221;
                break;
            case 201:
                x = 201;
                break;
            case 202:
                x = 137;
                break;
            case 203:
                x = 60;
                break;
            case 204:
                x = 105;
                break;
            case 205:
                x = 19;
                break;
            case 206:
                x = 34;
                break;
            case 207:
                x = 241;
                break;
            case 208:
                x = 73;
                break;
            case 209:
                x = 173;
                break;
            case 210:
                x = 243;
                break;
            case 211:
                x = 62;
                break;
            case 212:
                x = 59;
                break;
            case 213:
                x = 219;
                break;
            case 214:
                x = 196;
                break;
            case 215:
                x = 32;
                break;
            case 216:
                x = 55;
                break;
            case 217:
                x = 1;
                break;
            case 218:
                x = 184;
                break;
            case 219:
                x = 230;
                break;
            case 220:
                x = 209;
                break;
            case 221:
                x = 194;
                break;
            case 222:
                x = 143;
                break;
            case 223:
                x = 169;
                break;
            case 224:
                x = 198;
                break;
            case 225:
                x = 77;
                break;
            case 226:
                x = 244;
                break;
            case 227:
                x = 231;
                break;
            case 228:
                x = 180;
                break;
            case 229:
                x = 250;
                break;
            case 230:
                x = 103;
                break;
            case 231:
                x = 104;
                break;
            case 232:
                x = 21;
                break;
            case 233:
                x = 216;
                break;
            case 234:
                x = 147;
                break;
            case 235:
                x = 110;
                break;
            case 236:
                x = 24;
                break;
            case 237:
                x = 99;
                break;
            case 238:
                x = 90;
                break;
            case 239:
                x = 131;
                break;
            case 240:
                x = 167;
                break;
            case 241:
                x = 206;
                break;
            case 242:
                x = 191;
                break;
            case 243:
                x = 170;
                break;
            case 244:
                x = 242;
                break;
            case 245:
                x = 248;
                break;
            case 246:
                x = 65;
                break;
            case 247:
                x = 106;
                break;
            case 248:
                x = 227;
                break;
            case 249:
                x = 89;
                break;
            case 250:
                x = 204;
                break;
            case 251:
                x = 9;
                break;
            case 252:
                x = 228;
                break;
            case 253:
                x = 253;
                break;
            case 254:
                x = 58;
                break;
            default:
                x = 213;
                break;
            }

            // d, the running key for even positions, is the low byte of index minus x, wrapped
            // into 0 to 255: a low byte of 10 with x = 47 gives -37, which becomes 219.
            int d = (index & 0xff) - x;
            if (d < 0) {
                d += 256;
            }
            // b, the running key for odd positions, is bits 8 to 15 of index minus x, wrapped the
            // same way; a negative index still works because only those masked bits are used.
            int a = (index & 0xffff) >>> 8;
            int b = a - x;
            if (b < 0) {
                b += 256;
            }

            // After each character is XORed, its key is rotated right by 3 within 8 bits and XORed
            // with the decoded character, so each output depends on every earlier character of the
            // same parity; a key of 1 rotates to 32.
            for (int i = 0; i < ca.length; i++) {
                if (i % 2 == 0) {
                    int kc = d;
                    ca[i] ^= kc;
                    d = (((d >>> 3) | (d << (8 - 3)))
                            ^ ca[i]) & 0xff;
                } else {
                    ca[i] ^= b;
                    b = (((b >>> 3) | (b << (8 - 3)))
                            ^ ca[i]) & 0xff;
                }
            }

            // Interned so equal decoded strings share one instance.
            NmsReflection.decodedStrings[idx] = new String(ca).intern();
        }

        return NmsReflection.decodedStrings[idx];
    }
}
