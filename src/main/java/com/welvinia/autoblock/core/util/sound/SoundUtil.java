package com.welvinia.autoblock.core.util.sound;

import org.bukkit.Sound;

public class SoundUtil {

    /**
     * @param name
     *            the name of the sound
     * @return the sound or {@code null} when the running server has none of that name
     */
    public static Sound getSound(String name) {
        try {
            return Sound.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
