// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

/**
 * Only fourteen effect types are defined in this stub, unlike Bukkit, which offers every vanilla
 * effect, such as night vision or wither.
 */
public class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType HASTE = new PotionEffectType("haste");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");
    public static final PotionEffectType NAUSEA = new PotionEffectType("nausea");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("water_breathing");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType POISON = new PotionEffectType("poison");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption");

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
