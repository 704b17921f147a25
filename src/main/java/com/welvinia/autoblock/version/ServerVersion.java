/*
 * Answers version questions for a Bukkit plugin: it reads a version token from the running
 * server's implementation package name, splits version strings into a major and a minor number,
 * and compares them against requested bounds or against the version declared in a plugin's
 * description. majorVersion and minorVersion each keep one cached result in static fields, keyed
 * by the last string they were given, and geqVersion and leqVersion call them in that order.
 * Separator strings come from decodeString, which reads a table the static initializer builds when
 * the class loads. The public strictMode flag switches the parsing and comparison methods to
 * different rules.
 */
package com.welvinia.autoblock.version;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * This class helps to make PlugIns compatible to multiple Server Versions.
 */
public class ServerVersion {
    
    /**
     * Caches the server version for later use.
     */
    private static String cachedServerVersion = null;
    
    /**
     * Default value is -1, meaning it was not set at all
     * If the version is not split into major and minor yet,
     * -1 will be returned by the functions
     */
    private static int cachedMajor = -1, cachedMinor = -1;
    
    /**
     * The version strings that cachedMajor and cachedMinor were parsed from
     */
    private static String cachedMajorVersion = null, cachedMinorVersion = null;
    
    /**
     * Switches the version helpers to their alternate code paths.
     */
    public static boolean strictMode = false;
    
    // Unpacks the string table used by decodeString
    static {
        // Holds the four entries unpacked below; decodeString indexes this array with slots 0 to
        // 3, so this size must stay in step with its id arithmetic and with the size of
        // decryptedStrings.
        String[] segments = new String[4];
        int count = 0;
        // The first packed table; once it is used up, the loop switches to a second one at the
        // bottom.
        String packed = "";
        int packedLength = "".length();
        // The first segment's length is fixed at two; every later length is read from the char
        // that follows the previous segment.
        int segmentLength = 2;
        // Starts at -1 because the loop increments before reading, so the first segment begins at
        // index 0.
        int position = -1;
        boolean secondPart = false;
        while(true) {
            position++;
            // Copies the current segment so the mask can be applied in place without touching the
            // packed string.
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats with period seven over a segment's char positions and restarts
                // at position 0 for each segment; for example, the eighth char (index 7) gets the
                // same mask, 52, as the first.
                switch(index % 7) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 87;
                    break;
                case 4:
                    mask = 126;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 43;
                }
                // XOR with the same mask is its own inverse, so this turns each stored char back
                // into the char used at run time.
                chars[index] = (char)(chars[index] ^ mask);
                index++;
            } while(index < chars.length);
            // Entries are stored in the order they are met, first table first, and are interned so
            // equal strings share one instance.
            segments[count++] = new String(chars).intern();
            position += segmentLength;
            // After a segment, position points at its length char; if that char is still inside
            // the current table, the next segment starts one index later, because the increment at
            // the top skips the length char.
            if(position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // Exits only after both tables have been consumed; the first time a table runs out,
            // the state is reset for the second.
            if(secondPart) break;
            packed = "";
            packedLength = "".length();
            segmentLength = 2;
            position = -1;
            secondPart = true;
        }
        // decryptedStrings starts with every slot null, which decodeString treats as not decoded
        // yet.
        encryptedStrings = segments;
        decryptedStrings = new String[4];
    }
    
    /**
     * Computes the server token once and then reuses it; the first call needs a running Bukkit
     * server, because Bukkit.getServer() supplies the class whose package name is split.
     */
    public static String getServerVersion(){
        if(cachedServerVersion != null) return cachedServerVersion;
            
        // Takes the fourth piece (index 3) of the split package name. If there are fewer pieces,
        // the ArrayIndexOutOfBoundsException reaches the caller and the cache stays null, so the
        // next call tries again.
        cachedServerVersion = Bukkit.getServer().getClass().getPackage().getName().replace("", "").split("")[3];
        return cachedServerVersion;
    }
    
    /**
     * Returns the major number of a version string, or -1 when it cannot be read. In normal mode
     * it first checks the one-entry cache, then cuts the string at a marker from decodeString and
     * parses the first piece. In strict mode it skips both the cache lookup and the cut and parses
     * the unchanged string.
     */
    public static int majorVersion(String version){
        if(!strictMode){
            // The cache hits only for an equal string whose earlier parse succeeded (cachedMajor
            // above -1), so a string that failed is parsed again on every call. A null version
            // throws NullPointerException here.
            if(cachedMajor > -1 && version.equals(cachedMajorVersion)) return cachedMajor;
            // Stores the raw input as the cache key before it is cut, so later calls compare
            // against what the caller passed, not the trimmed form.
            cachedMajorVersion = version;
            // Reset so that a failure below returns -1 instead of the major of the previously
            // cached string.
            cachedMajor = -1;
            try{
                // Cut the version string off at the marker before parsing
                version = version.replaceAll("", "");
                // If the marker is absent, indexOf gives -1 and substring throws
                // StringIndexOutOfBoundsException; the catch then returns the -1 set just above.
                version = version.substring(0, version.indexOf(decodeString(2227, -10234)));
            }catch(Exception e){
                return cachedMajor;
            }
        }
        // In strict mode nothing resets cachedMajor, so a failed parse here returns whatever the
        // last successful call left in it.
        try{
            // A NumberFormatException or a bad index is swallowed, and the current cachedMajor is
            // the result.
            cachedMajor = Integer.parseInt(version.split("")[0]);
        }catch(Exception e){
        }
        
        return cachedMajor;
    }
    
    /**
     * Mirrors majorVersion with its own cache fields, but parses the second piece of the split
     * instead of the first; -1 means no minor could be read.
     */
    public static int minorVersion(String version){
        if(!strictMode){
            if(cachedMinor > -1 && version.equals(cachedMinorVersion)) return cachedMinor;
            cachedMinorVersion = version;
            cachedMinor = -1;
            try{
                // Cut the version string off at the marker before parsing
                version = version.replaceAll("", "");
                // The marker comes from decoded slot 0, while majorVersion uses slot 2, so the two
                // methods may cut the string at different places.
                version = version.substring(0, version.indexOf(decodeString(2225, 3657)));
            }catch(Exception e){
                return cachedMinor;
            }
        }
        try{
            // Index 1 throws when the split yields only one piece; in normal mode the catch keeps
            // the -1 set above.
            cachedMinor = Integer.parseInt(version.split("")[1]);
        }catch(Exception e){
        }
        
        return cachedMinor;
    }
    
    /**
     * Checks if a version is equivalent or newer than a major and minor of a version 
     * @param version version to check
     * @param major expected major version
     * @param minor expected minor version
     * @return true when current version equals or is newer than provided versions
     */
    public static boolean geqVersion(String version, int major, int minor){
        // Any exception from the helpers ends in the final return false, so a version that cannot
        // be read counts as not meeting the bound.
        try{
            int majorV = majorVersion(version);
            // A strictly higher major settles the answer without looking at the minor: if
            // majorVersion yields 2, geqVersion(v, 1, 20) is true. An unreadable major of -1 never
            // passes this test.
            if(!strictMode && majorV > major) return true;
            // A lower major falls through to false, so minorVersion is called only when the majors
            // are equal.
            if(majorV == major){
                int minorV = minorVersion(version);
                // In strict mode the answer is only whether the minor is odd: 13 gives true, 12
                // gives false, and an unreadable -1 gives true because -1 & 1 is 1 in two's
                // complement. A higher major is not accepted in this mode.
                if(strictMode) return (minorV & 1) != 0;
                // Example: major 1 and minor 12 against (1, 8) gives 12 >= 8, which is true;
                // against (1, 16) the result is false.
                if(minorV >= minor) return true;
            }
        }catch(Exception e){
        }
        return false;
    }
    
    /**
     * Checks if the version is above or equivalent to the provided version
     * this method used Bukkit.getServer().getClass().getPackage().getName()
     * string internally
     * @param major expected major version
     * @param minor expected minor version
     * @return true when the server version equals or is newer than the provided version
     */
    public static boolean geqVersion(int major, int minor){
        // Uses the cached server token; an exception from getServerVersion is raised outside the
        // try in the three-argument method and reaches the caller.
        return geqVersion(getServerVersion(), major, minor);
    }
    
    /**
     * Checks if a version is less or equivalent than a major and minor version
     * @param version version to check
     * @param major expected major version
     * @param minor expected minor version
     * @return true when the version equals or is older than the provided version
     */
    public static boolean leqVersion(String version, int major, int minor){
        // Same shape as geqVersion with the comparisons reversed; exceptions again lead to false.
        try{
            int majorV = majorVersion(version);
            // A strictly lower major is enough: a major of 1 against (2, 0) is true. An unreadable
            // string gives -1, which is lower than any non-negative major, so such a string
            // returns true here.
            if(!strictMode && majorV < major) return true;
            if(majorV == major){
                int minorV = minorVersion(version);
                // Strict mode uses the same odd-minor test as geqVersion, so both methods give the
                // same answer for a given string in that mode.
                if(strictMode) return (minorV & 1) != 0;
                // Example: major 1 and minor 12 against (1, 16) is true; against (1, 8) it is
                // false.
                if(minorV <= minor) return true;
            }
        }catch(Exception e){
        }
        return false;
    }
    
    /**
     * Checks if the version is below or equivalent to the provided version
     * this method used Bukkit.getServer().getClass().getPackage().getName()
     * string internally
     * @param major expected major version
     * @param minor expected minor version
     * @return true when the server version equals or is older than the provided version
     */
    public static boolean leqVersion(int major, int minor){
        // Takes the same server-token path as the two-argument geqVersion.
        return leqVersion(getServerVersion(), major, minor);
    }
    
    /**
     * Checks if a version requirement is met by the version in the plugin.yml
     * It returns true if the required major version is unknown or older,
     * or if both have the same major version number while the minor number
     * of the plugin is unknown to the requirement or not lower
     * @param plugin plugin to check
     * @param version version to check
     * @return true when requirement is fulfilled
     */
    public static boolean checkVersionRequirement(Plugin plugin, String version){
        // Delegates with exactMatch false, so a newer plugin major also satisfies the requirement.
        return checkVersionRequirement(plugin, version, false);
    }
    
    /**
     * Checks if a version requirement is met by the version in the plugin.yml
     * It returns true if the required major version is unknown or older,
     * or if both have the same major version number while the minor number
     * of the plugin is unknown to the requirement or not lower
     * @param plugin plugin to check
     * @param version version to check
     * @param exactMatch if true, the major versions must match and the minor
     *                   version of the plugin must not be lower than the
     *                   required one
     * @return true when requirement is fulfilled
     */
    public static boolean checkVersionRequirement(Plugin plugin, String version, boolean exactMatch){
        // Reads the version declared in the plugin's description; both it and the requirement go
        // through parseMajor and parseMinor, which return -1 for a missing number in normal mode.
        String pluginVersion = plugin.getDescription().getVersion();
        int pluginMajor = parseMajor(pluginVersion);
        int pluginMinor = parseMinor(pluginVersion);
        
        int major = parseMajor(version);
        int minor = parseMinor(version);
        
        // Strict mode ignores all four parsed numbers and returns the flag itself.
        if(strictMode) return exactMatch;
        // Example: plugin 1/3 with requirement 1/2 is true and with 1/5 is false; plugin 2/0 with
        // 1/5 is false because the majors differ. A requirement with no readable minor (-1) needs
        // only equal majors.
        if(exactMatch) return pluginMajor == major && (minor < 0 || pluginMinor >= minor);
        // A required major that cannot be read accepts any plugin; otherwise a higher plugin major
        // passes whatever the minors, for example plugin 2/0 against requirement 1/5.
        if(major < 0 || pluginMajor > major) return true;
        // With the same major, plugin 1/3 passes against 1/2 and fails against 1/5. A plugin minor
        // that cannot be read is -1, which fails any required minor of 0 or more.
        if(pluginMajor == major && (minor < 0 || pluginMinor >= minor)) return true;
        return false;
    }
    
    /**
     * Returns the first number of the split string, or -1; in strict mode it returns the 0 or 1
     * flag from the contains test instead of a version number.
     */
    private static int parseMajor(String version){
        int contained = version.contains("") ? 1 : 0;
        // Returning here also skips the decodeString call below.
        if(strictMode) return contained;
        if(contained != 0){
            try{
                // Splits on the separator in decoded slot 1; String.split treats its argument as a
                // regular expression. Throwable is caught, so any failure, whether in parsing or
                // in decoding, gives -1.
                return Integer.parseInt(version.split(decodeString(2224, 3663))[0]);
            }catch(Throwable e){
            }
        }
        return -1;
    }
    
    /**
     * Works like parseMajor but takes the second piece of the split, using decoded slot 3 as the
     * separator.
     */
    private static int parseMinor(String version){
        int contained = version.contains("") ? 1 : 0;
        if(strictMode) return contained;
        if(contained != 0){
            try{
                // A string with no second piece throws ArrayIndexOutOfBoundsException, which is
                // caught below so the result is -1.
                return Integer.parseInt(version.split(decodeString(2226, 9595))[1]);
            }catch(Throwable e){
            }
        }
        return -1;
    }
    
    /**
     * Filled once by the static initializer with four entries; decodeString reads this array but
     * never writes it.
     */
    private static final String[] encryptedStrings;
    /**
     * A cache of decoded entries, filled on first use, with the same four slots as
     * encryptedStrings.
     */
    private static final String[] decryptedStrings;
    
    /**
     * Returns the decoded entry for slot id ^ 2225 and decodes it on first use; the ids used in
     * this class map 2225 to 0, 2224 to 1, 2227 to 2 and 2226 to 3. The seed supplies two key
     * bytes, each offset by a value chosen from the entry's first char, and even and odd positions
     * are then decoded with separate rolling keys.
     */
    private static String decodeString(int id, int seed) {
        id = id ^ 2225;
        // Keeps only the low 16 bits; any result outside 0 to 3 would throw
        // ArrayIndexOutOfBoundsException on the lookups below.
        id = id & 65535;
        // Only the first call for a slot uses its seed; later calls return the cached string
        // whatever seed they pass.
        if(decryptedStrings[id] == null) {
            int oddKey = 0;
            int evenKey = 0;
            int tableKey = 0;
            // Works on a copy so the stored entry stays unchanged.
            char[] chars = encryptedStrings[id].toCharArray();
            // The low byte of the first stored char picks tableKey; cases 0 to 254 are listed and
            // 255 falls to the default.
            switch(chars[0] & 255) {
            case 0:
                tableKey = 95;
                break;
            case 1:
                tableKey = 37;
                break;
            case 2:
                tableKey = 130;
                break;
            case 3:
                tableKey = 240;
                break;
            case 4:
                tableKey = 124;
                break;
            case 5:
                tableKey = 79;
                break;
            case 6:
                tableKey = 148;
                break;
            case 7:
                tableKey = 243;
                break;
            case 8:
                tableKey = 189;
                break;
            case 9:
                tableKey = 6;
                break;
            case 10:
                tableKey = 72;
                break;
            case 11:
                tableKey = 90;
                break;
            case 12:
                tableKey = 233;
                break;
            case 13:
                tableKey = 87;
                break;
            case 14:
                tableKey = 80;
                break;
            case 15:
                tableKey = 112;
                break;
            case 16:
                tableKey = 88;
                break;
            case 17:
                tableKey = 43;
                break;
            case 18:
                tableKey = 113;
                break;
            case 19:
                tableKey = 104;
                break;
            case 20:
                tableKey = 152;
                break;
            case 21:
                tableKey = 202;
                break;
            case 22:
                tableKey = 245;
                break;
            case 23:
                tableKey = 212;
                break;
            case 24:
                tableKey = 61;
                break;
            case 25:
                tableKey = 251;
                break;
            case 26:
                tableKey = 235;
                break;
            case 27:
                tableKey = 75;
                break;
            case 28:
                tableKey = 84;
                break;
            case 29:
                tableKey = 187;
                break;
            case 30:
                tableKey = 89;
                break;
            case 31:
                tableKey = 166;
                break;
            case 32:
                tableKey = 40;
                break;
            case 33:
                tableKey = 48;
                break;
            case 34:
                tableKey = 204;
                break;
            case 35:
                tableKey = 213;
                break;
            case 36:
                tableKey = 219;
                break;
            case 37:
                tableKey = 197;
                break;
            case 38:
                tableKey = 232;
                break;
            case 39:
                tableKey = 177;
                break;
            case 40:
                tableKey = 223;
                break;
            case 41:
                tableKey = 16;
                break;
            case 42:
                tableKey = 29;
                break;
            case 43:
                tableKey = 192;
                break;
            case 44:
                tableKey = 101;
                break;
            case 45:
                tableKey = 114;
                break;
            case 46:
                tableKey = 242;
                break;
            case 47:
                tableKey = 0;
                break;
            case 48:
                tableKey = 198;
                break;
            case 49:
                tableKey = 10;
                break;
            case 50:
                tableKey = 69;
                break;
            case 51:
                tableKey = 121;
                break;
            case 52:
                tableKey = 133;
                break;
            case 53:
                tableKey = 181;
                break;
            case 54:
                tableKey = 225;
                break;
            case 55:
                tableKey = 11;
                break;
            case 56:
                tableKey = 253;
                break;
            case 57:
                tableKey = 155;
                break;
            case 58:
                tableKey = 236;
                break;
            case 59:
                tableKey = 57;
                break;
            case 60:
                tableKey = 222;
                break;
            case 61:
                tableKey = 20;
                break;
            case 62:
                tableKey = 14;
                break;
            case 63:
                tableKey = 142;
                break;
            case 64:
                tableKey = 226;
                break;
            case 65:
                tableKey = 183;
                break;
            case 66:
                tableKey = 118;
                break;
            case 67:
                tableKey = 82;
                break;
            case 68:
                tableKey = 102;
                break;
            case 69:
                tableKey = 98;
                break;
            case 70:
                tableKey = 163;
                break;
            case 71:
                tableKey = 252;
                break;
            case 72:
                tableKey = 140;
                break;
            case 73:
                tableKey = 147;
                break;
            case 74:
                tableKey = 33;
                break;
            case 75:
                tableKey = 139;
                break;
            case 76:
                tableKey = 64;
                break;
            case 77:
                tableKey = 100;
                break;
            case 78:
                tableKey = 228;
                break;
            case 79:
                tableKey = 205;
                break;
            case 80:
                tableKey = 196;
                break;
            case 81:
                tableKey = 175;
                break;
            case 82:
                tableKey = 34;
                break;
            case 83:
                tableKey = 44;
                break;
            case 84:
                tableKey = 27;
                break;
            case 85:
                tableKey = 56;
                break;
            case 86:
                tableKey = 158;
                break;
            case 87:
                tableKey = 216;
                break;
            case 88:
                tableKey = 153;
                break;
            case 89:
                tableKey = 99;
                break;
            case 90:
                tableKey = 81;
                break;
            case 91:
                tableKey = 5;
                break;
            case 92:
                tableKey = 178;
                break;
            case 93:
                tableKey = 171;
                break;
            case 94:
                tableKey = 230;
                break;
            case 95:
                tableKey = 60;
                break;
            case 96:
                tableKey = 134;
                break;
            case 97:
                tableKey = 170;
                break;
            case 98:
                tableKey = 66;
                break;
            case 99:
                tableKey = 207;
                break;
            case 100:
                tableKey = 137;
                break;
            case 101:
                tableKey = 74;
                break;
            case 102:
                tableKey = 246;
                break;
            case 103:
                tableKey = 180;
                break;
            case 104:
                tableKey = 215;
                break;
            case 105:
                tableKey = 209;
                break;
            case 106:
                tableKey = 115;
                break;
            case 107:
                tableKey = 157;
                break;
            case 108:
                tableKey = 52;
                break;
            case 109:
                tableKey = 3;
                break;
            case 110:
                tableKey = 24;
                break;
            case 111:
                tableKey = 1;
                break;
            case 112:
                tableKey = 144;
                break;
            case 113:
                tableKey = 12;
                break;
            case 114:
                tableKey = 85;
                break;
            case 115:
                tableKey = 160;
                break;
            case 116:
                tableKey = 117;
                break;
            case 117:
                tableKey = 105;
                break;
            case 118:
                tableKey = 26;
                break;
            case 119:
                tableKey = 15;
                break;
            case 120:
                tableKey = 42;
                break;
            case 121:
                tableKey = 93;
                break;
            case 122:
                tableKey = 145;
                break;
            case 123:
                tableKey = 208;
                break;
            case 124:
                tableKey = 107;
                break;
            case 125:
                tableKey = 127;
                break;
            case 126:
                tableKey = 70;
                break;
            case 127:
                tableKey = 206;
                break;
            case 128:
                tableKey = 77;
                break;
            case 129:
                tableKey = 71;
                break;
            case 130:
                tableKey = 28;
                break;
            case 131:
                tableKey = 62;
                break;
            case 132:
                tableKey = 173;
                break;
            case 133:
                tableKey = 143;
                break;
            case 134:
                tableKey = 97;
                break;
            case 135:
                tableKey = 7;
                break;
            case 136:
                tableKey = 179;
                break;
            case 137:
                tableKey = 46;
                break;
            case 138:
                tableKey = 38;
                break;
            case 139:
                tableKey = 13;
                break;
            case 140:
                tableKey = 4;
                break;
            case 141:
                tableKey = 54;
                break;
            case 142:
                tableKey = 227;
                break;
            case 143:
                tableKey = 63;
                break;
            case 144:
                tableKey = 203;
                break;
            case 145:
                tableKey = 126;
                break;
            case 146:
                tableKey = 47;
                break;
            case 147:
                tableKey = 231;
                break;
            case 148:
                tableKey = 217;
                break;
            case 149:
                tableKey = 129;
                break;
            case 150:
                tableKey = 211;
                break;
            case 151:
                tableKey = 162;
                break;
            case 152:
                tableKey = 241;
                break;
            case 153:
                tableKey = 19;
                break;
            case 154:
                tableKey = 254;
                break;
            case 155:
                tableKey = 31;
                break;
            case 156:
                tableKey = 30;
                break;
            case 157:
                tableKey = 195;
                break;
            case 158:
                tableKey = 229;
                break;
            case 159:
                tableKey = 83;
                break;
            case 160:
                tableKey = 244;
                break;
            case 161:
                tableKey = 53;
                break;
            case 162:
                tableKey = 41;
                break;
            case 163:
                tableKey = 92;
                break;
            case 164:
                tableKey = 36;
                break;
            case 165:
                tableKey = 167;
                break;
            case 166:
                tableKey = 221;
                break;
            case 167:
                tableKey = 156;
                break;
            case 168:
                tableKey = 106;
                break;
            case 169:
                tableKey = 18;
                break;
            case 170:
                tableKey = 17;
                break;
            case 171:
                tableKey = 141;
                break;
            case 172:
                tableKey = 194;
                break;
            case 173:
                tableKey = 193;
                break;
            case 174:
                tableKey = 168;
                break;
            case 175:
                tableKey = 161;
                break;
            case 176:
                tableKey = 50;
                break;
            case 177:
                tableKey = 200;
                break;
            case 178:
                tableKey = 125;
                break;
            case 179:
                tableKey = 234;
                break;
            case 180:
                tableKey = 220;
                break;
            case 181:
                tableKey = 191;
                break;
            case 182:
                tableKey = 154;
                break;
            case 183:
                tableKey = 2;
                break;
            case 184:
                tableKey = 255;
                break;
            case 185:
                tableKey = 76;
                break;
            case 186:
                tableKey = 108;
                break;
            case 187:
                tableKey = 122;
                break;
            case 188:
                tableKey = 73;
                break;
            case 189:
                tableKey = 239;
                break;
            case 190:
                tableKey = 249;
                break;
            case 191:
                tableKey = 224;
                break;
            case 192:
                tableKey = 136;
                break;
            case 193:
                tableKey = 199;
                break;
            case 194:
                tableKey = 23;
                break;
            case 195:
                tableKey = 96;
                break;
            case 196:
                tableKey = 8;
                break;
            case 197:
                tableKey = 190;
                break;
            case 198:
                tableKey = 132;
                break;
            case 199:
                tableKey = 58;
                break;
            case 200:
                tableKey = 21;
                break;
            case 201:
                tableKey = 86;
                break;
            case 202:
                tableKey = 110;
                break;
            case 203:
                tableKey = 188;
                break;
            case 204:
                tableKey = 25;
                break;
            case 205:
                tableKey = 182;
                break;
            case 206:
                tableKey = 237;
                break;
            case 207:
                tableKey = 165;
                break;
            case 208:
                tableKey = 151;
                break;
            case 209:
                tableKey = 248;
                break;
            case 210:
                tableKey = 65;
                break;
            case 211:
                tableKey = 32;
                break;
            case 212:
                tableKey = 172;
                break;
            case 213:
                tableKey = 128;
                break;
            case 214:
                tableKey = 250;
                break;
            case 215:
                tableKey = 59;
                break;
            case 216:
                tableKey = 138;
                break;
            case 217:
                tableKey = 91;
                break;
            case 218:
                tableKey = 135;
                break;
            case 219:
                tableKey = 35;
                break;
            case 220:
                tableKey = 210;
                break;
            case 221:
                tableKey = 78;
                break;
            case 222:
                tableKey = 149;
                break;
            case 223:
                tableKey = 184;
                break;
            case 224:
                tableKey = 120;
                break;
            case 225:
                tableKey = 131;
                break;
            case 226:
                tableKey = 238;
                break;
            case 227:
                tableKey = 94;
                break;
            case 228:
                tableKey = 116;
                break;
            case 229:
                tableKey = 55;
                break;
            case 230:
                tableKey = 186;
                break;
            case 231:
                tableKey = 174;
                break;
            case 232:
                tableKey = 164;
                break;
            case 233:
                tableKey = 22;
                break;
            case 234:
                tableKey = 39;
                break;
            case 235:
                tableKey = 51;
                break;
            case 236:
                tableKey = 218;
                break;
            case 237:
                tableKey = 67;
                break;
            case 238:
                tableKey = 159;
                break;
            case 239:
                tableKey = 169;
                break;
            case 240:
                tableKey = 111;
                break;
            case 241:
                tableKey = 150;
                break;
            case 242:
                tableKey = 185;
                break;
            case 243:
                tableKey = 68;
                break;
            case 244:
                tableKey = 45;
                break;
            case 245:
                tableKey = 9;
                break;
            case 246:
                tableKey = 146;
                break;
            case 247:
                tableKey = 119;
                break;
            case 248:
                tableKey = 176;
                break;
            case 249:
                tableKey = 123;
                break;
            case 250:
                tableKey = 214;
                break;
            case 251:
                tableKey = 103;
                break;
            case 252:
                tableKey = 201;
                break;
            case 253:
                tableKey = 247;
                break;
            case 254:
                tableKey = 49;
                break;
            // Reached only for a low byte of 255, because chars[0] & 255 always lies between 0 and
            // 255.
            default:
                tableKey = 109;
            }
            
            // evenKey is the seed's low byte minus tableKey, moved into 0 to 255 by adding 256
            // while it is negative; the loop body is empty because the update clause does the
            // work. Example: seed 3657 has low byte 73, and with tableKey 95 the start is -22,
            // which becomes 234.
            for(evenKey = (seed & 255) - tableKey; evenKey < 0; evenKey += 256) {
            }
            
            // oddKey uses bits 8 to 15 of the seed the same way: 3657 is 0x0E49, so that byte is
            // 14, and with tableKey 95 the start is -81, which becomes 175. Both differences are
            // at least -255, so at most one addition is ever needed.
            for(oddKey = ((seed & '\uffff') >>> 8) - tableKey; oddKey < 0; oddKey += 256) {
            }
            
            // Index 0 is decoded too, so the first char both selects the table value and is part
            // of the output.
            for(int i = 0; i < chars.length; ++i) {
                if(i % 2 == 0) {
                    chars[i] = (char)(chars[i] ^ evenKey);
                    // The next even key is evenKey rotated right by three bits within 8 bits,
                    // XORed with the char just decoded, so each output char depends on all earlier
                    // even-position chars. Example: 167 rotates to 244, and after a decoded 65 the
                    // next key is 181.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 255;
                } else {
                    // Odd positions keep their own key chain, which is updated by the same
                    // rotate-and-XOR rule.
                    chars[i] = (char)(chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 255;
                }
            }
            
            // The decoded string is interned and cached, so repeated lookups return the same
            // instance without decoding again.
            decryptedStrings[id] = (new String(chars)).intern();
        }
        return decryptedStrings[id];
    }
}
