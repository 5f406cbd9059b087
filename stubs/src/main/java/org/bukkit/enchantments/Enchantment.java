// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public class Enchantment {
    public static final Enchantment FORTUNE = new Enchantment("fortune", 3);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1);
    public static final Enchantment LOOTING = new Enchantment("looting", 3);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    /**
     * Only five enchantments exist in this stub.
     */
    private static final Enchantment[] VALUES = {FORTUNE, SILK_TOUCH, LOOTING, SHARPNESS, UNBREAKING};

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }

    public static Enchantment[] values() {
        return VALUES.clone();
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean canEnchantItem(ItemStack item) {
        // Any item with durability passes for every enchantment here, unlike Bukkit's
        // per-enchantment check.
        return item.getType().getMaxDurability() > 0;
    }
}
