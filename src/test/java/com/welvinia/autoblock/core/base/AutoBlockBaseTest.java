/*
 * Checks the reflection helpers against private members of Parent, reached through the empty Child
 * subclass, so each lookup must climb to the superclass and open private access. A wrong parameter
 * list or an unknown name gives null, and makePerform gives null when the method is missing or
 * throws.
 */
package com.welvinia.autoblock.core.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AutoBlockBaseTest {

    static class Parent {
        private String secret = "kept";

        private String greet(String name) {
            return "hello " + name;
        }

        private String fail() {
            throw new IllegalStateException();
        }
    }

    static class Child extends Parent {
    }

    @Test
    void findsPrivateMethodOfSuperclassOrNull() throws Exception {
        assertEquals("hello x", AutoBlockBase.getMethod(Child.class, "greet", String.class).invoke(new Child(), "x"));
        assertNull(AutoBlockBase.getMethod(Child.class, "greet"));
        assertNull(AutoBlockBase.getMethod(Child.class, "absent", String.class));
    }

    @Test
    void findsPrivateFieldOfSuperclassOrNull() throws Exception {
        assertEquals("kept", AutoBlockBase.getField(Child.class, "secret", true).get(new Child()));
        assertNull(AutoBlockBase.getField(Child.class, "absent", true));
    }

    @Test
    void performsNamedMethodOrGivesNull() {
        // Passing a Class object makes getSimpleName run on Child.class itself, which gives
        // "Child".
        assertEquals("Child", AutoBlockBase.makePerform(Child.class, "getSimpleName"));
        assertNull(AutoBlockBase.makePerform(new Child(), "absent"));
        assertNull(AutoBlockBase.makePerform(new Child(), "fail"));
    }
}
