/*
 * Checks that getSound maps an existing constant name to that Sound and an unknown name to null
 * instead of throwing.
 */
package com.welvinia.autoblock.core.util.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.Sound;
import org.junit.jupiter.api.Test;

class SoundUtilTest {

    @Test
    void givesSoundOfNameOrNull() {
        assertEquals(Sound.UI_BUTTON_CLICK, SoundUtil.getSound("UI_BUTTON_CLICK"));
        assertNull(SoundUtil.getSound("NO_SUCH_SOUND"));
    }
}
