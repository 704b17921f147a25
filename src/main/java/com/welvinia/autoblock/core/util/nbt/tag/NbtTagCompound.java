/*
 * Keeps an NBT compound's entries in insertion order and converts them to and from SNBT text.
 * parse runs the private Reader, which advances one cursor, pos: compound reads key–value pairs,
 * and value returns a nested compound, a quoted string or a raw Literal. Literals such as 1b or
 * [I;1,2] keep their trimmed source text and are written back unchanged, while strings are always
 * written double-quoted. The getters never return null.
 */
package com.welvinia.autoblock.core.util.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An NBT compound read from and written as Minecraft's NBT text form (SNBT).
 * Values other than compounds and strings are kept as the text they were read from.
 */
public class NbtTagCompound {

    /**
     * Keys made only of these characters are written bare; any other key, such as "two words" or
     * an empty key, is written quoted.
     */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    /**
     * Insertion order fixes the output order; putting an existing key replaces its value but keeps
     * its first position.
     */
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public NbtTagCompound() {
    }

    /**
     * @return the child compound, or a new empty one when there is none
     */
    public NbtTagCompound getCompound(String key) {
        Object value = entries.get(key);
        // The empty compound is not stored, so changes to it are lost unless it is passed to
        // setCompound.
        return value instanceof NbtTagCompound ? (NbtTagCompound) value : new NbtTagCompound();
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public void setCompound(String key, NbtTagCompound value) {
        entries.put(key, value);
    }

    public void setString(String key, String value) {
        entries.put(key, value);
    }

    /**
     * @return the string, or an empty one when there is none
     */
    public String getString(String key) {
        Object value = entries.get(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * @return the compound in NBT text form
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            // A length above 1 means an entry already follows the brace, so the comma goes before
            // each entry but the first.
            if (out.length() > 1) {
                out.append(',');
            }
            String key = entry.getKey();
            out.append(PLAIN_KEY.matcher(key).matches() ? key : quote(key)).append(':');
            Object value = entry.getValue();
            // Only strings are quoted again, so a string read as 'it\'s' comes out as "it's".
            out.append(value instanceof String ? quote((String) value) : value.toString());
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        // Backslashes are doubled first; escaping quotes first would double the backslash each
        // quote had just received.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * Read a compound from its NBT text form; blank text gives an empty compound.
     *
     * @throws IllegalArgumentException
     *             when the text is no compound
     */
    public static NbtTagCompound parse(String text) {
        if (text.trim().isEmpty()) {
            return new NbtTagCompound();
        }
        Reader reader = new Reader(text);
        NbtTagCompound compound = reader.compound();
        reader.skipSpace();
        if (reader.pos < text.length()) {
            throw reader.error("text after the compound");
        }
        return compound;
    }

    /** A value kept as the text it was read from. */
    private static final class Literal {
        private final String text;

        Literal(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        NbtTagCompound compound() {
            expect('{');
            NbtTagCompound compound = new NbtTagCompound();
            // older servers end every entry with a comma
            while (!peek('}')) {
                // Quoted keys may hold ':' or spaces; bare keys run to the next ':' and are
                // trimmed, so " count " becomes "count".
                String key = peek('"') || peek('\'') ? quoted() : until(':');
                expect(':');
                compound.entries.put(key, value());
                // A comma lets the loop try another entry. A trailing comma is accepted because
                // the next peek sees '}'. Without a comma, expect('}') must close the compound.
                if (!peek(',')) {
                    break;
                }
                pos++;
            }
            expect('}');
            return compound;
        }

        private Object value() {
            if (peek('{')) {
                return compound();
            }
            if (peek('"') || peek('\'')) {
                return quoted();
            }
            // A raw value runs to a comma or closing bracket at depth 0. Depth counts brackets, so
            // the commas of [I;1,2] stay inside the value, and quoted runs are skipped whole, so
            // "a,]" cannot end it.
            int start = pos;
            int depth = 0;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '"' || c == '\'') {
                    quoted();
                    continue;
                }
                if (c == '[' || c == '{') {
                    depth++;
                } else if (c == ']' || c == '}') {
                    if (depth == 0) {
                        break;
                    }
                    depth--;
                } else if (c == ',' && depth == 0) {
                    break;
                }
                pos++;
            }
            String literal = text.substring(start, pos).trim();
            // An empty value, as in {a:}, or text that ends inside a bracket, as in {a:[1, is
            // refused.
            if (literal.isEmpty() || depth != 0) {
                throw error("value expected");
            }
            return new Literal(literal);
        }

        private String quoted() {
            // The opening character, '"' or '\'', is also the only closer, so the other kind may
            // appear unescaped; a backslash takes the next character as is, with no translation
            // such as \n.
            char quote = text.charAt(pos++);
            StringBuilder out = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == quote) {
                    return out.toString();
                }
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                }
                out.append(c);
            }
            throw error("unclosed string");
        }

        private String until(char end) {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) != end) {
                pos++;
            }
            String key = text.substring(start, pos).trim();
            if (key.isEmpty()) {
                throw error("key expected");
            }
            return key;
        }

        private boolean peek(char c) {
            skipSpace();
            return pos < text.length() && text.charAt(pos) == c;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("'" + c + "' expected");
            }
            pos++;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos + ": " + text);
        }
    }
}
