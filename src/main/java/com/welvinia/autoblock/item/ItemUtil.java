/*
 * Builds and inspects Bukkit item stacks across server versions: it creates stacks with
 * durability, title and lore, names items through server-internal classes reached by reflection,
 * applies tool damage, and reads or sets the creature type of spawners and spawn eggs.
 * ServerVersion checks choose between raw NBT edits through NbtItemIo or ItemNbtUtil and the
 * Bukkit meta API. The reflective class and method names, material and sound names and NBT keys it
 * uses come from decryptString, which lazily decodes entries of a table unpacked by the static
 * initializer, so that initializer must assign both string arrays before the first lookup.
 * initReflection resolves the reflection handles once for getNBTString and getFriendlyName, and
 * initSpawnerMaterial resolves the spawner material before the spawner methods need it.
 */
package com.welvinia.autoblock.item;

import com.welvinia.autoblock.core.AutoBlock;
import com.welvinia.autoblock.core.util.entity.EntityUtil;
import com.welvinia.autoblock.core.util.material.MaterialUtil;
import com.welvinia.autoblock.nbt.ItemNbtUtil;
import com.welvinia.autoblock.nbt.NbtItemIo;
import com.welvinia.autoblock.core.util.nbt.tag.NbtTagCompound;
import com.welvinia.autoblock.core.util.nbt.tag.TagState;
import com.welvinia.autoblock.nms.NmsReflection;
import com.welvinia.autoblock.core.util.sound.SoundUtil;
import com.welvinia.autoblock.version.ServerVersion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.material.SpawnEgg;

/**
 * This class is used for getting custom formed itemstacks
 */
public class ItemUtil {
    /**
     * Sound played by addDamage when a tool breaks, resolved once in the static initializer
     * through SoundUtil from a decoded name.
     */
    private static Sound breakSound;
    /**
     * Shared generator for the Unbreaking roll in randomChance.
     */
    private static Random random;
    /**
     * Handle to the server class whose static method produces an internal copy of a Bukkit stack;
     * set by initReflection.
     */
    private static Class craftItemStackClass;
    /**
     * Static method on craftItemStackClass taking an ItemStack and returning the internal item
     * object that the naming and NBT methods call into.
     */
    private static Method asNmsCopyMethod;
    /**
     * Internal item class, used only as the parameter type when looking up
     * nmsItemStackConstructor.
     */
    private static Class nmsItemClass;
    /**
     * Internal item stack class that owns the save, name and display-name methods.
     */
    private static Class nmsItemStackClass;
    /**
     * Constructor of nmsItemStackClass, found by trying nmsItemClass first and then a second
     * decoded class as the parameter type.
     */
    private static Constructor nmsItemStackConstructor;
    /**
     * Instance method that writes the internal stack into a passed compound and returns the
     * compound, used by getNBTString.
     */
    private static Method saveToNbtMethod;
    /**
     * No-argument method whose result getFriendlyName returns directly when it is a String and
     * otherwise hands on to NmsReflection.makePerform.
     */
    private static Method getNameMethod;
    /**
     * No-argument method returning the display name object, which getFriendlyName turns into text
     * when it is a chat component.
     */
    private static Method getDisplayNameMethod;
    /**
     * Class holding the static serialize method and the no-argument text method used together for
     * display names.
     */
    private static Class chatSerializerClass;
    /**
     * Static method of chatSerializerClass taking a chatComponentClass argument; its result is the
     * receiver of chatToTextMethod.
     */
    private static Method serializeChatMethod;
    /**
     * Method invoked on the object returned by serializeChatMethod, whose result is cast to String
     * as the friendly name.
     */
    private static Method chatToTextMethod;
    /**
     * Chat component type; getFriendlyName converts the display name only when it is an instance
     * of this class.
     */
    private static Class chatComponentClass;
    /**
     * Internal NBT compound class; only its no-argument constructor is kept.
     */
    private static Class nbtTagCompoundClass;
    /**
     * Creates the empty compound that saveToNbtMethod fills in getNBTString.
     */
    private static Constructor nbtTagCompoundConstructor;
    /**
     * Set to true only after every reflective lookup succeeds, so a failed attempt is retried on
     * the next call of initReflection.
     */
    private static boolean reflectionReady;
    /**
     * Four decoded material-name endings; spawnEggSuffix returns the first one a material name
     * ends with.
     */
    private static String[] spawnEggSuffixes;
    /**
     * Cached spawner material; stays null until initSpawnerMaterial finds one of its two decoded
     * names.
     */
    private static Material spawnerMaterial;

    static {
        // Unpack the encoded string table: each chunk is prefixed by its length
        String[] table = new String[72];
        // Next free slot in table; each unpacked chunk goes into the following slot.
        int count = 0;
        // Each input string is unpacked the same way and appends to the same table, so entries
        // from the second string come after those of the first.
        for (String data : new String[]{"", ""}) {
            // The first chunk of each input string has a fixed length of 11; later lengths are
            // read from the data itself.
            int partLength = 11;
            // Starts at -1 because the loop increments pos before reading, so the first substring
            // begins at 0.
            int pos = -1;
            while (true) {
                // Skips the length character just read from charAt(pos), or moves from -1 to 0 on
                // the first pass.
                pos++;
                // Copies the current chunk into a mutable array so it can be XORed in place.
                char[] chars = data.substring(pos, pos + partLength).toCharArray();
                int i = 0;
                do {
                    int tableKey;
                    // The XOR value cycles through seven values by position within the chunk,
                    // restarting at position 0 for each chunk.
                    switch (i % 7) {
                        case 0: tableKey = 7;
                        break;
                        case 1: tableKey = 72;
                        break;
                        case 2: tableKey = 109;
                        break;
                        case 3: tableKey = 10;
                        break;
                        case 4: tableKey = 106;
                        break;
                        case 5: tableKey = 18;
                        break;
                        default: tableKey = 30;
                    }
                    // Position i is XORed with the value chosen for i mod 7, so for example
                    // position 8 uses the same value as position 1.
                    chars[i] ^= tableKey;
                    i++;
                } while (i < chars.length);
                // Stores the unpacked chunk, still in its encoded form that decryptString later
                // decodes; intern shares equal strings.
                table[count++] = new String(chars).intern();
                // Moves pos to the character just after the chunk, which either ends the data or
                // holds the next chunk's length.
                pos += partLength;
                // Ends this input string once no length character follows the chunk.
                if (pos >= data.length())
                    break;
                // For example, if the chunk was at 0..10, the character at 11 gives the next
                // length and the next chunk starts at 12.
                partLength = data.charAt(pos);
            }
        }
        // Both arrays must be assigned before the decryptString calls that follow, because
        // decryptString reads them through the method rather than through field initializers.
        encodedStrings = table;
        // Decoded results are cached here by index; a null slot means that entry has not been
        // decoded yet.
        decodedStrings = new String[72];
        // Must come after both arrays are assigned, since this is the first decryptString call.
        breakSound = SoundUtil.getSound(decryptString(-29656, 23936));
        random = new Random();
        // Reflection is deferred to the first call of initReflection rather than done at class
        // load.
        reflectionReady = false;
        spawnEggSuffixes = new String[]{decryptString(-29681, 11986), decryptString(-29688, -8954), decryptString(-29635, -17369), decryptString(-29693, 13144)};
    }

    /**
     * Resolves every reflective handle in one pass; any Exception is printed and leaves
     * reflectionReady false, so fields set before the failure keep their values and the next call
     * tries again.
     */
    private static void initReflection() {
        if (!reflectionReady) {
            try {
                // The class lookup goes through NmsReflection.getOBCClass, while the internal
                // classes below use getNMSClass.
                craftItemStackClass = NmsReflection.getOBCClass(decryptString(-29658, 21020));
                asNmsCopyMethod = NmsReflection.getMethod(craftItemStackClass, decryptString(-29684, -14801), ItemStack.class);
                nmsItemClass = NmsReflection.getNMSClass(decryptString(-29659, 24761));
                nmsItemStackClass = NmsReflection.getNMSClass(decryptString(-29674, -25498));
                try {
                    // Tries the constructor that takes nmsItemClass first.
                    nmsItemStackConstructor = nmsItemStackClass.getConstructor(nmsItemClass);
                } catch (Throwable t) {
                    // When that constructor is missing, looks up a second decoded class and uses
                    // it as the parameter type instead.
                    Class nmsClass = NmsReflection.getNMSClass(decryptString(-29696, 32127));
                    nmsItemStackConstructor = nmsItemStackClass.getConstructor(nmsClass);
                }
                // The save method's parameter type is itself a class found by a decoded name, so
                // this lookup fails if that class is absent.
                saveToNbtMethod = NmsReflection.getMethod(nmsItemStackClass, decryptString(-29669, -27737), NmsReflection.getNMSClass(decryptString(-29682, 8512)));
                getNameMethod = NmsReflection.getMethod(nmsItemStackClass, decryptString(-29616, 9630));
                getDisplayNameMethod = NmsReflection.getMethod(nmsItemStackClass, decryptString(-29680, 17245));
                chatSerializerClass = NmsReflection.getNMSClass(decryptString(-29665, -7000));
                chatComponentClass = NmsReflection.getNMSClass(decryptString(-29678, 21905));
                // Looked up with chatComponentClass as its parameter type, so that class must be
                // resolved first.
                serializeChatMethod = NmsReflection.getMethod(chatSerializerClass, decryptString(-29643, 18938), chatComponentClass);
                chatToTextMethod = NmsReflection.getMethod(chatSerializerClass, decryptString(-29636, -16606));
                nbtTagCompoundClass = NmsReflection.getNMSClass(decryptString(-29642, 2263));
                nbtTagCompoundConstructor = nbtTagCompoundClass.getConstructor();
                // Reached only when no lookup above has thrown.
                reflectionReady = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the item's internal NBT as the compound's toString; any failure, including null
     * handles after a failed initReflection, prints the trace and yields an empty string.
     */
    public static String getNBTString(ItemStack item) {
        initReflection();
        try {
            Object nmsItem = asNmsCopyMethod.invoke(null, item);
            Object compound = nbtTagCompoundConstructor.newInstance();
            // Uses the returned compound rather than the one passed in, as the save method's
            // result is what gets printed.
            compound = saveToNbtMethod.invoke(nmsItem, compound);
            return compound.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Same as getFriendlyName(item, false): uses the internal name rather than the display name.
     */
    public static String getFriendlyName(ItemStack item) {
        return getFriendlyName(item, false);
    }

    /**
     * Starts from the material's enum name and returns it whenever a reflective step throws, so a
     * failed reflection setup still gives a name.
     */
    public static String getFriendlyName(ItemStack item, boolean useDisplayName) {
        initReflection();
        String name = item.getType().name();
        try {
            Object nmsItem = asNmsCopyMethod.invoke(null, item);
            // The display-name path returns the enum name when the display name object is not a
            // chat component.
            if (useDisplayName) {
                Object displayNameObj = getDisplayNameMethod.invoke(nmsItem);
                if (chatComponentClass.isInstance(displayNameObj)) {
                    // Serializes the component first and then calls the text method on the
                    // serialized result.
                    Object component = serializeChatMethod.invoke(null, displayNameObj);
                    name = (String) chatToTextMethod.invoke(component);
                }
                return name;
            }
            // Without a display name the internal name is used; it is returned as is when it is
            // already a String.
            Object nameObj = getNameMethod.invoke(nmsItem);
            if (nameObj instanceof String) {
                return (String) nameObj;
            }
            // Other name objects go through NmsReflection.makePerform with a decoded method name
            // and are cast to String.
            return (String) NmsReflection.makePerform(nameObj, decryptString(-29644, 3210));
        } catch (Throwable ex) {
            return name;
        }
    }

    /**
     * Tries the four-argument ItemStack constructor that also takes a data byte; if it throws,
     * falls back to the three-argument overload, which drops the data byte and also applies
     * spawn-egg remapping.
     */
    public static ItemStack getItemStack(Material mat, int count, short durability, byte data) {
        ItemStack ret = null;
        try {
            ret = new ItemStack(mat, count, durability, data);
        } catch (Throwable ex) {
            // The spawn-egg remapping runs only on this fallback path, not when the four-argument
            // constructor succeeds.
            ret = getItemStack(mat, count, durability);
        }
        return ret;
    }

    /**
     * Returns the first suffix from spawnEggSuffixes that the material name ends with, or null
     * when none match.
     */
    private static String spawnEggSuffix(Material material) {
        String name = material.name();
        for (String suffix : spawnEggSuffixes) {
            if (name.endsWith(suffix))
                return suffix;
        }
        return null;
    }

    /**
     * Builds a stack with the given durability, then replaces it with a colour-prefixed material
     * when the material name ends with one of the spawn egg suffixes.
     */
    public static ItemStack getItemStack(Material mat, int count, short durability) {
        ItemStack ret = null;
        try {
            // This constructor may be unavailable; the catch then builds the stack and stores the
            // durability through Damageable meta instead.
            ret = new ItemStack(mat, count, durability);
        } catch (Throwable ex) {
            ret = new ItemStack(mat, count);
            ItemMeta meta = ret.getItemMeta();
            // Materials whose meta is not Damageable get no damage value on this fallback path.
            if (meta instanceof Damageable) {
                ((Damageable) meta).setDamage(durability);
                ret.setItemMeta(meta);
            }
        }
        // Material names that end with a known suffix are rebuilt from a colour name and that
        // suffix.
        String oldSpawnEggSuffix = spawnEggSuffix(mat);
        if (oldSpawnEggSuffix != null) {
            // The durability picks the colour through MaterialUtil.Colors.getColor, and its enum
            // name is joined directly to the suffix.
            String spawnEggMaterialName = MaterialUtil.Colors.getColor(durability).name() + oldSpawnEggSuffix;
            // The new stack replaces the one built above, so its durability and meta are not
            // carried over; only count is kept.
            ret = new ItemStack(MaterialUtil.getMaterial(spawnEggMaterialName), count);
        }
        return ret;
    }

    /**
     * Resolves a material from the first element of the split string and a data value from the
     * second, then names a one-item stack built from them.
     */
    public static String getFriendlyName(String mat) {
        String[] split = mat.split("");
        Material material = MaterialUtil.getMaterial(split[0].toUpperCase());
        int damage = 0;
        try {
            if (split.length > 1) {
                // A missing or unparseable second element leaves the data value at 0.
                damage = Integer.parseInt(split[1]);
            }
        } catch (Exception ex) {
        }
        // Durability is 0 and the parsed number goes in as the data byte, so values outside the
        // byte range wrap when cast.
        return getFriendlyName(getItemStack(material, 1, (short) 0, (byte) damage));
    }

    /**
     * Builds a single item with the given damage, sets the title, then appends the lore lines;
     * both helpers change the same stack in place.
     */
    public static ItemStack getItemStack(Material mat, int damage, String title, String lore) {
        ItemStack stack = getItemStack(mat, 1, (short) damage);
        addTitle(stack, title);
        return addLore(stack, lore);
    }

    public static ItemStack getItemStack(Material mat, String title, String lore) {
        // Same as the damage overload with damage 0.
        return getItemStack(mat, 0, title, lore);
    }

    public static ItemStack getItemStack(Material mat, String title, List<String> lore) {
        // Joins the list with newlines so addLore can split it back into lines; empty entries are
        // dropped there.
        return getItemStack(mat, 0, title, String.join("\n", lore));
    }

    /**
     * Sets the display name; a null or empty title leaves the stack untouched.
     */
    public static ItemStack addTitle(ItemStack stack, String title) {
        if (title == null || title.isEmpty())
            return stack;
        ItemMeta meta = stack.getItemMeta();
        // The edited meta only reaches the stack through setItemMeta on the next line.
        meta.setDisplayName(title);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Appends lore lines from newline-separated text to any lore the item already has; null or
     * empty text leaves the stack untouched.
     */
    public static ItemStack addLore(ItemStack stack, String lore) {
        if (lore == null || lore.isEmpty())
            return stack;
        ItemMeta meta = stack.getItemMeta();
        List<String> newLore;
        // Starts a fresh list when there is no lore so the lines are appended to something.
        if (!meta.hasLore()) {
            newLore = new ArrayList<>();
        } else {
            newLore = meta.getLore();
        }
        // Splits the text on newlines with no prefix, skipping empty lines.
        addLore(newLore, "", lore);
        // The list is written back into the meta and the meta into the stack, which is how the new
        // lines take effect.
        meta.setLore(newLore);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Splits text on newlines and appends each non-empty piece with prefix; for example prefix "-
     * " and "a\n\nb" add "- a" and "- b".
     */
    public static void addLore(List<String> lore, String prefix, String text) {
        for (String t : text.split("\n")) {
            if (t != null && !t.isEmpty())
                lore.add(prefix + t);
        }
    }

    /**
     * Same as the three-argument form with an empty prefix.
     */
    public static void addLore(List<String> lore, String text) {
        addLore(lore, "", text);
    }

    /**
     * Replaces the first lore line in which the regex finds a match anywhere in the line with
     * value as a whole line; later matching lines stay unchanged.
     */
    public static ItemStack replaceLore(ItemStack stack, String regex, String value) {
        ItemMeta meta = stack.getItemMeta();
        // The pattern is compiled before the meta check, so an invalid regex throws even for an
        // item without lore.
        Pattern pattern = Pattern.compile(regex);
        if (meta != null && meta.hasLore()) {
            List<String> newLore = meta.getLore();
            for (int i = 0; i < newLore.size(); i++) {
                Matcher matcher = pattern.matcher(newLore.get(i));
                // Uses find, so a partial match counts; for example regex "Level: \\d+" matches
                // the line "Level: 3 (max)".
                if (matcher.find()) {
                    newLore.set(i, value);
                    // The list is written back into the meta and the meta into the stack only when
                    // a line was replaced.
                    meta.setLore(newLore);
                    stack.setItemMeta(meta);
                    // Stops after the first replacement.
                    break;
                }
            }
        }
        return stack;
    }

    /**
     * Treats an item as a durable tool when its lower-cased material name ends with any of six
     * decoded suffixes; null gives false.
     */
    public static boolean isDurableTool(ItemStack item) {
        if (item == null)
            return false;
        String name = item.getType().name().toLowerCase();
        return name.endsWith(decryptString(-29640, -15399)) || name.endsWith(decryptString(-29613, 26444)) || name.endsWith(decryptString(-29687, -16526)) || name.endsWith(decryptString(-29633, -5071)) || name.endsWith(decryptString(-29672, 23727)) || name.endsWith(decryptString(-29650, 16459));
    }

    /**
     * Returns 1 with probability 1 / (level + 1) and 0 otherwise; for example level 3 gives 1
     * about a quarter of the time, and level 0 gives 1 every time since nextDouble is below 1.0.
     */
    private static int randomChance(int level) {
        double chance = 1.0D / (level + 1.0D);
        return chance > random.nextDouble() ? 1 : 0;
    }

    /*
        This method will reduce damage according to the enchantement and nbt data.
     */

    public static int calcDamageValue(ItemStack tool) {
        // Holds the number of damage points to apply, 0 or 1, despite its name.
        int enchantmentChance;
        if (!tool.containsEnchantment(Enchantment.DURABILITY)) {
            // Without Unbreaking every use costs one point.
            enchantmentChance = 1;
        } else {
            // With Unbreaking the point is kept with probability 1 / (level + 1).
            enchantmentChance = randomChance(tool.getEnchantmentLevel(Enchantment.DURABILITY));
        }
        try {
            if (tool.hasItemMeta()) {
                ItemMeta meta = tool.getItemMeta();
                // An unbreakable item costs nothing, overriding the Unbreaking roll.
                if (meta.isUnbreakable())
                    enchantmentChance = 0;
            }
        } catch (Throwable t) {
            // fall back to the NBT flag when the meta check fails
            if (ItemNbtUtil.getBoolean(tool, decryptString(-29673, -12426)))
                enchantmentChance = 0;
        }
        // Callers get 0 or 1, suitable as the damage argument of addDamage.
        return enchantmentChance;
    }

    /**
     * Adds damage to the durability value and, for durable tools that reach their maximum, removes
     * the tool, empties it and plays the break sound to the player.
     */
    public static void addDamage(Player player, ItemStack tool, double damage) {
        // The sum is cast to short, so a fractional part is dropped; for example durability 5 plus
        // 1.7 becomes 6.
        tool.setDurability((short) (tool.getDurability() + damage));
        // Items that are not durable tools only get their durability raised and are never removed
        // here.
        if (isDurableTool(tool) && tool.getDurability() >= tool.getType().getMaxDurability()) {
            // Removal comes before setType because removal matches by the item, which would no
            // longer match once turned into air.
            player.getInventory().remove(tool);
            // Turns the caller's reference into air so it no longer counts as the tool.
            tool.setType(Material.AIR);
            // Plays at the player's location with volume 1 and pitch 1.
            player.playSound(player.getLocation(), breakSound, 1.0F, 1.0F);
        }
    }

    /**
     * Resolves the spawner material from the first decoded name, then from the second if that gave
     * null; once found it is cached.
     */
    private static void initSpawnerMaterial() {
        if (spawnerMaterial == null)
            spawnerMaterial = MaterialUtil.getMaterial(decryptString(-29686, 2059));
        if (spawnerMaterial == null)
            spawnerMaterial = MaterialUtil.getMaterial(decryptString(-29615, 16437));
    }

    /**
     * Builds a spawner stack with title and lore and sets its spawned creature, through raw NBT on
     * servers at or below 1.7 and through BlockStateMeta on newer ones.
     */
    public static ItemStack getCreatureSpawner(EntityType entityType, String title, List<String> lore) {
        initSpawnerMaterial();
        // The friendly entity name is what gets written into the NBT on the old-server path.
        String type = EntityUtil.getFriendlyName(entityType);
        // Lore is joined with newlines and split back into lines by the string overload.
        ItemStack stack = getItemStack(spawnerMaterial, title, lore);
        if (ServerVersion.leqVersion(1, 7)) {
            NbtTagCompound tag = NbtItemIo.readItemStack(stack);
            // Descends two levels of compounds by decoded keys; the inner one is created when
            // missing.
            NbtTagCompound blockEntityTag = tag.getCompound(decryptString(-29695, 8783));
            NbtTagCompound entityId = blockEntityTag.getCompound(decryptString(-29648, -4691));
            if (entityId == null)
                entityId = new NbtTagCompound();
            // Adds an empty child compound under a decoded key when that key is absent.
            if (!entityId.containsKey(decryptString(-29662, -18755)))
                entityId.setCompound(decryptString(-29662, -18755), new NbtTagCompound());
            // Writes a fixed decoded value under a decoded key.
            entityId.setString(decryptString(-29671, -4316), decryptString(-29675, 15165));
            // When the name starts with a decoded prefix, the second element of the split is kept
            // as the type name.
            if (type.startsWith(decryptString(-29663, -2449))) {
                type = type.split("")[1];
            }
            // Stores the entity name under its own decoded key.
            entityId.setString(decryptString(-29676, 3899), type);
            // Writes the inner compound back up both levels so the edit reaches the item tag.
            blockEntityTag.setCompound(decryptString(-29648, -4691), entityId);
            tag.setCompound(decryptString(-29695, 8783), blockEntityTag);
            // writeItemStack returns the stack to use from here on, so the result is reassigned.
            stack = NbtItemIo.writeItemStack(stack, tag);
        } else {
            // Newer servers keep the spawner's creature in its block state, which must be fetched,
            // changed and set back on the meta.
            BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
            CreatureSpawner bs = (CreatureSpawner) meta.getBlockState();
            bs.setSpawnedType(entityType);
            // The block state is placed back into the meta, and the meta into the stack, for the
            // change to apply.
            meta.setBlockState(bs);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Changes the spawned creature of an existing spawner stack the same way getCreatureSpawner
     * does, and counts the change in changeCount when TagState.toggled is set.
     */
    public static ItemStack setSpawnerType(ItemStack stack, EntityType entityType) {
        initSpawnerMaterial();
        String type = EntityUtil.getFriendlyName(entityType);
        if (ServerVersion.leqVersion(1, 7)) {
            NbtTagCompound tag = NbtItemIo.readItemStack(stack);
            NbtTagCompound blockEntityTag = tag.getCompound(decryptString(-29695, 8783));
            NbtTagCompound entityId = blockEntityTag.getCompound(decryptString(-29648, -4691));
            if (entityId == null)
                entityId = new NbtTagCompound();
            // Checks one decoded key and writes the empty child compound under another decoded
            // key.
            if (!entityId.containsKey(decryptString(-29611, 6377)))
                entityId.setCompound(decryptString(-29662, -18755), new NbtTagCompound());
            // Writes a decoded value under the same key getCreatureSpawner uses, with a different
            // decoded value.
            entityId.setString(decryptString(-29671, -4316), decryptString(-29646, -3684));
            // When the name starts with a decoded prefix, the second element of the split is kept
            // as the type name.
            if (type.startsWith(decryptString(-29654, -16055))) {
                type = type.split("")[1];
            }
            entityId.setString(decryptString(-29676, 3899), type);
            blockEntityTag.setCompound(decryptString(-29648, -4691), entityId);
            tag.setCompound(decryptString(-29695, 8783), blockEntityTag);
            // writeItemStack returns the stack to use, so the result is reassigned.
            stack = NbtItemIo.writeItemStack(stack, tag);
        } else {
            BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
            CreatureSpawner bs = (CreatureSpawner) meta.getBlockState();
            bs.setSpawnedType(entityType);
            meta.setBlockState(bs);
            stack.setItemMeta(meta);
        }
        // Counts only when TagState.toggled is true at the time of the call.
        if (TagState.toggled) changeCount++;
        return stack;
    }

    /**
     * Upper-cases the name, keeps the second split element when the split applies, then maps a set
     * of decoded names to other decoded names; names with no mapping come back upper-cased.
     */
    private static String normalizeEntityName(String entityType) {
        String ret = entityType.toUpperCase();
        if (ret.contains(""))
            ret = ret.split("")[1];
        // Two different inputs map to one output here, as they also do on the following lines.
        if (ret.equals(decryptString(-29653, 603)) || ret.equals(decryptString(-29651, 1904)))
            return decryptString(-29692, -106);
        if (ret.equals(decryptString(-29679, -24188)))
            return decryptString(-29685, -28499);
        if (ret.equals(decryptString(-29660, -542)))
            return decryptString(-29690, -17519);
        if (ret.equals(decryptString(-29664, 4727)))
            return decryptString(-29677, 19552);
        if (ret.equals(decryptString(-29639, -18552)) || ret.equals(decryptString(-29614, 26582)))
            return decryptString(-29609, -27335);
        if (ret.equals(decryptString(-29645, 30281)))
            return decryptString(-29655, -28922);
        // This input and the next one map to the same decoded result.
        if (ret.equals(decryptString(-29647, -11456))) {
            decryptString(-29637, -11219);
            return decryptString(-29657, 18412);
        }
        if (ret.equals(decryptString(-29661, 30352)))
            return decryptString(-29657, 18412);
        if (ret.equals(decryptString(-29683, 1159)))
            return decryptString(-29668, 3400);
        return ret;
    }

    /**
     * Reads the creature type of a spawn egg or spawner, choosing by server version where it is
     * stored; other materials and missing data give null.
     */
    public static EntityType getEntityType(ItemStack stack) {
        Material mat = stack.getType();
        if (MaterialUtil.isSpawnerEgg(mat)) {
            // From 1.13 on the creature is part of the material name, so it is derived from the
            // name.
            if (ServerVersion.geqVersion(1, 13)) {
                // Materials without the decoded marker give null.
                if (!MaterialUtil.contains(mat, decryptString(-29666, 10190)))
                    return null;
                // Removes the decoded part from the material name and normalizes the rest to an
                // EntityType constant name.
                String entityId = mat.name().replace(decryptString(-29641, 16306), "");
                entityId = normalizeEntityName(entityId);
                try {
                    // valueOf needs the exact constant name; a mismatch is logged as severe with
                    // the name and gives null.
                    return EntityType.valueOf(entityId);
                } catch (Throwable t) {
                    AutoBlock.LOGGER.severe(decryptString(-29694, -23884) + entityId);
                    t.printStackTrace();
                    return null;
                }
            }
            // From 1.9 up to 1.12 the creature is stored as a string in the item NBT under a
            // decoded compound and key.
            if (ServerVersion.geqVersion(1, 9)) {
                if (!ItemNbtUtil.hasKey(stack, decryptString(-29691, -23041)))
                    return null;
                String entityId = ItemNbtUtil.getString(stack, decryptString(-29691, -23041), decryptString(-29671, -4316));
                if (entityId == null)
                    return null;
                try {
                    entityId = normalizeEntityName(entityId);
                    // Looked up by name through fromName, so the normalized name must match a
                    // Bukkit entity name.
                    return EntityType.fromName(entityId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // Older servers keep the creature in the SpawnEgg material data.
            MaterialData data = stack.getData();
            if (!(data instanceof SpawnEgg))
                return null;
            return ((SpawnEgg) data).getSpawnedType();
        } else if (MaterialUtil.isSpawner(mat)) {
            // On servers at or below 1.7 the spawner creature is read from the nested NBT
            // compounds by decoded keys.
            if (ServerVersion.leqVersion(1, 7)) {
                NbtTagCompound tag = NbtItemIo.readItemStack(stack);
                NbtTagCompound blockEntityTag = tag.getCompound(decryptString(-29652, 28542));
                NbtTagCompound entityId = blockEntityTag.getCompound(decryptString(-29638, 31810));
                // A missing inner compound means no creature is stored and gives null.
                if (entityId == null)
                    return null;
                return EntityType.fromName(entityId.getString(decryptString(-29634, 2566)));
            }
            // Newer spawners, including 1.8, keep the creature in the block state of their
            // BlockStateMeta.
            BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
            CreatureSpawner bs = (CreatureSpawner) meta.getBlockState();
            return bs.getSpawnedType();
        }
        return null;
    }

    /**
     * Writes the creature into a spawn egg: as an NBT string on 1.9 and later, or through the
     * SpawnEgg material data on older servers.
     */
    private static ItemStack applySpawnEggType(ItemStack stack, EntityType type) {
        if (ServerVersion.geqVersion(1, 9)) {
            // A null type writes a decoded default name instead of an entity name.
            return ItemNbtUtil.setString(stack, decryptString(-29670, -29497), decryptString(-29610, -16888), (type != null) ? type.getName() : decryptString(-29689, -7729));
        }
        MaterialData data = stack.getData();
        // Only stacks whose data is SpawnEgg are changed; others come back as they were.
        if (data instanceof SpawnEgg) {
            ((SpawnEgg) data).setSpawnedType(type);
        }
        return stack;
    }

    /**
     * Builds a spawn egg for the type, or for a decoded default when type is null, then stores the
     * type on it with applySpawnEggType.
     */
    public static ItemStack getSpawnEgg(EntityType type) {
        String entityType = (type != null) ? type.name().toUpperCase() : decryptString(-29612, 6186);
        // The material name is the upper-cased type name joined to a decoded suffix, and a second
        // decoded name is passed to MaterialUtil.getMaterial as its other argument.
        return applySpawnEggType(new ItemStack(MaterialUtil.getMaterial(entityType + decryptString(-29649, 13415), decryptString(-29667, 10328))), type);
    }

    /**
     * Turns id into a table index, decodes that entry on first use and caches it, so later calls
     * with the same id return the same interned string.
     */
    private static String decryptString(int id, int key) {
        // For example id -29656 is 0xFFFF8C28, and XOR with 0xFFFF8C17 leaves 0x3F, so index 63.
        int index = (id ^ 0xffff8c17) & 0xffff;
        if (decodedStrings[index] == null) {
            // Works on a copy of the stored encoded entry; the stored entry itself is not changed.
            char[] buffData = encodedStrings[index].toCharArray();
            // The low byte of the first character selects a value from the 256-case switch below.
            int xorKey = buffData[0] & 255;
            switch(xorKey) {
                case 0: xorKey = 11;
                break;
                case 1: xorKey = 186;
                break;
                case 2: xorKey = 166;
                break;
                case 3: xorKey = 111;
                break;
                case 4: xorKey = 237;
                break;
                case 5: xorKey = 212;
                break;
                case 6: xorKey = 255;
                break;
                case 7: xorKey = 123;
                break;
                case 8: xorKey = 10;
                break;
                case 9: xorKey = 58;
                break;
                case 10: xorKey = 93;
                break;
                case 11: xorKey = 187;
                break;
                case 12: xorKey = 73;
                break;
                case 13: xorKey = 49;
                break;
                case 14: xorKey = 202;
                break;
                case 15: xorKey = 145;
                break;
                case 16: xorKey = 28;
                break;
                case 17: xorKey = 19;
                break;
                case 18: xorKey = 177;
                break;
                case 19: xorKey = 125;
                break;
                case 20: xorKey = 72;
                break;
                case 21: xorKey = 200;
                break;
                case 22: xorKey = 90;
                break;
                case 23: xorKey = 24;
                break;
                case 24: xorKey = 229;
                break;
                case 25: xorKey = 239;
                break;
                case 26: xorKey = 248;
                break;
                case 27: xorKey = 208;
                break;
                case 28: xorKey = 250;
                break;
                case 29: xorKey = 220;
                break;
                case 30: xorKey = 197;
                break;
                case 31: xorKey = 148;
                break;
                case 32: xorKey = 68;
                break;
                case 33: xorKey = 227;
                break;
                case 34: xorKey = 149;
                break;
                case 35: xorKey = 234;
                break;
                case 36: xorKey = 147;
                break;
                case 37: xorKey = 117;
                break;
                case 38: xorKey = 101;
                break;
                case 39: xorKey = 131;
                break;
                case 40: xorKey = 13;
                break;
                case 41: xorKey = 51;
                break;
                case 42: xorKey = 97;
                break;
                case 43: xorKey = 163;
                break;
                case 44: xorKey = 54;
                break;
                case 45: xorKey = 174;
                break;
                case 46: xorKey = 42;
                break;
                case 47: xorKey = 110;
                break;
                case 48: xorKey = 136;
                break;
                case 49: xorKey = 7;
                break;
                case 50: xorKey = 196;
                break;
                case 51: xorKey = 184;
                break;
                case 52: xorKey = 210;
                break;
                case 53: xorKey = 94;
                break;
                case 54: xorKey = 38;
                break;
                case 55: xorKey = 85;
                break;
                case 56: xorKey = 152;
                break;
                case 57: xorKey = 207;
                break;
                case 58: xorKey = 37;
                break;
                case 59: xorKey = 190;
                break;
                case 60: xorKey = 99;
                break;
                case 61: xorKey = 115;
                break;
                case 62: xorKey = 59;
                break;
                case 63: xorKey = 98;
                break;
                case 64: xorKey = 83;
                break;
                case 65: xorKey = 232;
                break;
                case 66: xorKey = 246;
                break;
                case 67: xorKey = 75;
                break;
                case 68: xorKey = 20;
                break;
                case 69: xorKey = 56;
                break;
                case 70: xorKey = 40;
                break;
                case 71: xorKey = 126;
                break;
                case 72: xorKey = 127;
                break;
                case 73: xorKey = 209;
                break;
                case 74: xorKey = 243;
                break;
                case 75: xorKey = 225;
                break;
                case 76: xorKey = 81;
                break;
                case 77: xorKey = 113;
                break;
                case 78: xorKey = 137;
                break;
                case 79: xorKey = 165;
                break;
                case 80: xorKey = 107;
                break;
                case 81: xorKey = 151;
                break;
                case 82: xorKey = 157;
                break;
                case 83: xorKey = 135;
                break;
                case 84: xorKey = 191;
                break;
                case 85: xorKey = 242;
                break;
                case 86: xorKey = 195;
                break;
                case 87: xorKey = 238;
                break;
                case 88: xorKey = 245;
                break;
                case 89: xorKey = 162;
                break;
                case 90: xorKey = 78;
                break;
                case 91: xorKey = 18;
                break;
                case 92: xorKey = 26;
                break;
                case 93: xorKey = 96;
                break;
                case 94: xorKey = 17;
                break;
                case 95: xorKey = 103;
                break;
                case 96: xorKey = 106;
                break;
                case 97: xorKey = 219;
                break;
                case 98: xorKey = 221;
                break;
                case 99: xorKey = 30;
                break;
                case 100: xorKey = 167;
                break;
                case 101: xorKey = 222;
                break;
                case 102: xorKey = 29;
                break;
                case 103: xorKey = 193;
                break;
                case 104: xorKey = 176;
                break;
                case 105: xorKey = 21;
                break;
                case 106: xorKey = 50;
                break;
                case 107: xorKey = 178;
                break;
                case 108: xorKey = 236;
                break;
                case 109: xorKey = 66;
                break;
                case 110: xorKey = 41;
                break;
                case 111: xorKey = 180;
                break;
                case 112: xorKey = 5;
                break;
                case 113: xorKey = 183;
                break;
                case 114: xorKey = 217;
                break;
                case 115: xorKey = 231;
                break;
                case 116: xorKey = 63;
                break;
                case 117: xorKey = 251;
                break;
                case 118: xorKey = 139;
                break;
                case 119: xorKey = 6;
                break;
                case 120: xorKey = 114;
                break;
                case 121: xorKey = 88;
                break;
                case 122: xorKey = 70;
                break;
                case 123: xorKey = 52;
                break;
                case 124: xorKey = 4;
                break;
                case 125: xorKey = 249;
                break;
                case 126: xorKey = 62;
                break;
                case 127: xorKey = 204;
                break;
                case 128: xorKey = 87;
                break;
                case 129: xorKey = 233;
                break;
                case 130: xorKey = 154;
                break;
                case 131: xorKey = 150;
                break;
                case 132: xorKey = 199;
                break;
                case 133: xorKey = 164;
                break;
                case 134: xorKey = 82;
                break;
                case 135: xorKey = 121;
                break;
                case 136: xorKey = 71;
                break;
                case 137: xorKey = 12;
                break;
                case 138: xorKey = 43;
                break;
                case 139: xorKey = 153;
                break;
                case 140: xorKey = 159;
                break;
                case 141: xorKey = 129;
                break;
                case 142: xorKey = 132;
                break;
                case 143: xorKey = 119;
                break;
                case 144: xorKey = 35;
                break;
                case 145: xorKey = 138;
                break;
                case 146: xorKey = 36;
                break;
                case 147: xorKey = 130;
                break;
                case 148: xorKey = 253;
                break;
                case 149: xorKey = 161;
                break;
                case 150: xorKey = 203;
                break;
                case 151: xorKey = 156;
                break;
                case 152: xorKey = 241;
                break;
                case 153: xorKey = 175;
                break;
                case 154: xorKey = 32;
                break;
                case 155: xorKey = 67;
                break;
                case 156: xorKey = 64;
                break;
                case 157: xorKey = 185;
                break;
                case 158: xorKey = 108;
                break;
                case 159: xorKey = 218;
                break;
                case 160: xorKey = 155;
                break;
                case 161: xorKey = 142;
                break;
                case 162: xorKey = 8;
                break;
                case 163: xorKey = 182;
                break;
                case 164: xorKey = 128;
                break;
                case 165: xorKey = 160;
                break;
                case 166: xorKey = 205;
                break;
                case 167: xorKey = 46;
                break;
                case 168: xorKey = 80;
                break;
                case 169: xorKey = 100;
                break;
                case 170: xorKey = 240;
                break;
                case 171: xorKey = 89;
                break;
                case 172: xorKey = 171;
                break;
                case 173: xorKey = 77;
                break;
                case 174: xorKey = 116;
                break;
                case 175: xorKey = 3;
                break;
                case 176: xorKey = 134;
                break;
                case 177: xorKey = 92;
                break;
                case 178: xorKey = 104;
                break;
                case 179: xorKey = 105;
                break;
                case 180: xorKey = 109;
                break;
                case 181: xorKey = 44;
                break;
                case 182: xorKey = 216;
                break;
                case 183: xorKey = 188;
                break;
                case 184: xorKey = 230;
                break;
                case 185: xorKey = 122;
                break;
                case 186: xorKey = 133;
                break;
                case 187: xorKey = 201;
                break;
                case 188: xorKey = 45;
                break;
                case 189: xorKey = 27;
                break;
                case 190: xorKey = 76;
                break;
                case 191: xorKey = 170;
                break;
                case 192: xorKey = 112;
                break;
                case 193: xorKey = 226;
                break;
                case 194: xorKey = 254;
                break;
                case 195: xorKey = 194;
                break;
                case 196: xorKey = 55;
                break;
                case 197: xorKey = 181;
                break;
                case 198: xorKey = 215;
                break;
                case 199: xorKey = 61;
                break;
                case 200: xorKey = 74;
                break;
                case 201: xorKey = 9;
                break;
                case 202: xorKey = 223;
                break;
                case 203: xorKey = 91;
                break;
                case 204: xorKey = 192;
                break;
                case 205: xorKey = 124;
                break;
                case 206: xorKey = 102;
                break;
                case 207: xorKey = 214;
                break;
                case 208: xorKey = 158;
                break;
                case 209: xorKey = 23;
                break;
                case 210: xorKey = 120;
                break;
                case 211: xorKey = 34;
                break;
                case 212: xorKey = 169;
                break;
                case 213: xorKey = 95;
                break;
                case 214: xorKey = 235;
                break;
                case 215: xorKey = 15;
                break;
                case 216: xorKey = 79;
                break;
                case 217: xorKey = 179;
                break;
                case 218: xorKey = 16;
                break;
                case 219: xorKey = 69;
                break;
                case 220: xorKey = 173;
                break;
                case 221: xorKey = 118;
                break;
                case 222: xorKey = 22;
                break;
                case 223: xorKey = 189;
                break;
                case 224: xorKey = 228;
                break;
                case 225: xorKey = 224;
                break;
                case 226: xorKey = 247;
                break;
                case 227: xorKey = 57;
                break;
                case 228: xorKey = 33;
                break;
                case 229: xorKey = 252;
                break;
                case 230: xorKey = 141;
                break;
                case 231: xorKey = 53;
                break;
                case 232: xorKey = 172;
                break;
                case 233: xorKey = 84;
                break;
                case 234: xorKey = 211;
                break;
                case 235: xorKey = 213;
                break;
                case 236: xorKey = 144;
                break;
                case 237: xorKey = 140;
                break;
                case 238: xorKey = 1;
                break;
                case 239: xorKey = 60;
                break;
                case 240: xorKey = 168;
                break;
                case 241: xorKey = 143;
                break;
                case 242: xorKey = 65;
                break;
                case 243: xorKey = 86;
                break;
                case 244: xorKey = 48;
                break;
                case 245: xorKey = 25;
                break;
                case 246: xorKey = 47;
                break;
                case 247: xorKey = 206;
                break;
                case 248: xorKey = 31;
                break;
                case 249: xorKey = 244;
                break;
                case 250: xorKey = 14;
                break;
                case 251: xorKey = 0;
                break;
                case 252: xorKey = 146;
                break;
                case 253: xorKey = 198;
                break;
                case 254: xorKey = 2;
                break;
                default: xorKey = 39;
            }
            // The selected value is subtracted from both bytes of key to form two starting values.
            int xorIdx = xorKey;
            // Low byte of key minus the selected value, wrapped into 0..255 below; for example 128
            // - 11 gives 117.
            xorKey = (key & 255) - xorIdx;
            if (xorKey < 0) {
                xorKey += 256;
            }
            // Second byte of key minus the same value, also wrapped; for example key 23936 is
            // 0x5D80, so 93 - 11 gives 82.
            int xorKey2 = ((key & 65535) >>> 8) - xorIdx;
            if (xorKey2 < 0) {
                xorKey2 += 256;
            }
            // even positions use the low key byte, odd positions the high one
            for (int i = 0; i < buffData.length; i++) {
                // Each value rolls forward after use: rotated right by three bits within a byte
                // and XORed with the character just decoded.
                if (i % 2 == 0) {
                    buffData[i] ^= xorKey;
                    xorKey = (((xorKey >>> 3) | (xorKey << 5)) ^ buffData[i]) & 255;
                } else {
                    buffData[i] ^= xorKey2;
                    xorKey2 = (((xorKey2 >>> 3) | (xorKey2 << 5)) ^ buffData[i]) & 255;
                }
            }
            // Caches the decoded result so this entry is never decoded again.
            decodedStrings[index] = new String(buffData).intern();
        }
        return decodedStrings[index];
    }

    /**
     * Encoded entries filled by the static initializer; decryptString reads them by index.
     */
    private static final String[] encodedStrings;
    /**
     * Decoded results, filled lazily by decryptString at the same indexes as encodedStrings.
     */
    private static final String[] decodedStrings;

    /**
     * Public counter raised by setSpawnerType when TagState.toggled is true.
     */
    public static int changeCount = 0;
}
