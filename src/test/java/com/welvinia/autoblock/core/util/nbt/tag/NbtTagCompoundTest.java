/*
 * Checks NbtTagCompound: the defaults for missing or differently typed keys, the quoting on
 * output, the parsing of both the current text form and the older comma-terminated one, and the
 * errors for malformed text. The expected strings are Java literals, so each \\\" stands for a
 * backslash-quote in the SNBT.
 */
package com.welvinia.autoblock.core.util.nbt.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NbtTagCompoundTest {

    @Test
    void absentChildIsNewAndEmptyAndNotStored() {
        NbtTagCompound compound = new NbtTagCompound();
        compound.setString("name", "x");

        assertEquals("{}", compound.getCompound("inner").toString());
        // "name" holds a string, so asking for it as a compound gives an empty one instead of a
        // cast error.
        assertEquals("{}", compound.getCompound("name").toString());
        assertFalse(compound.containsKey("inner"));
        assertEquals("", compound.getString("inner"));
    }

    @Test
    void writesTextFormWithQuotedStringsAndKeys() {
        NbtTagCompound inner = new NbtTagCompound();
        inner.setString("say", "a \"b\" \\c");
        NbtTagCompound compound = new NbtTagCompound();
        compound.setCompound("inner", inner);
        compound.setString("two words", "x");

        assertEquals("{inner:{say:\"a \\\"b\\\" \\\\c\"},\"two words\":\"x\"}", compound.toString());
    }

    @Test
    void readsTextAndKeepsOtherValuesAsWritten() {
        NbtTagCompound compound = NbtTagCompound.parse(
                "{ count : 1b, list:[\"a,]\",'b'], inner:{say:'it\\'s'}, arr:[I;1,2], \"q k\":\"v\\\"\" }");

        assertEquals("it's", compound.getCompound("inner").getString("say"));
        assertEquals("v\"", compound.getString("q k"));
        // "count" holds the literal 1b, not a string, so getString gives the empty string.
        assertEquals("", compound.getString("count"));
        // Single-quoted strings come back double-quoted, while the list and the int array keep
        // their original text, inner quotes included.
        assertEquals("{count:1b,list:[\"a,]\",'b'],inner:{say:\"it's\"},arr:[I;1,2],\"q k\":\"v\\\"\"}",
                compound.toString());
    }

    @Test
    void readsOlderFormWithTrailingCommas() {
        NbtTagCompound compound = NbtTagCompound.parse("{Count:1b,tag:{inner:{say:\"x\",},list:[0:\"a\",],},}");

        assertEquals("x", compound.getCompound("tag").getCompound("inner").getString("say"));
        // The trailing commas are dropped from the compounds, but the list is a literal, so its
        // index prefix and final comma stay.
        assertEquals("{Count:1b,tag:{inner:{say:\"x\"},list:[0:\"a\",]}}", compound.toString());
    }

    @Test
    void blankTextIsEmptyAndBrokenTextIsRefused() {
        assertEquals("{}", NbtTagCompound.parse("").toString());
        assertThrows(IllegalArgumentException.class, () -> NbtTagCompound.parse("{a:\"open}"));
        assertThrows(IllegalArgumentException.class, () -> NbtTagCompound.parse("{a:[1,2}"));
        assertThrows(IllegalArgumentException.class, () -> NbtTagCompound.parse("{a:}"));
        // An empty key before the colon is refused when the key is read.
        assertThrows(IllegalArgumentException.class, () -> NbtTagCompound.parse("{:1}"));
        assertThrows(IllegalArgumentException.class, () -> NbtTagCompound.parse("{a:1} b"));
        // The text must start with '{'.
        assertThrows(IllegalArgumentException.class, () -> NbtTagCompound.parse("a:1"));
    }
}
