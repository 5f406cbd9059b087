// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * equals is not overridden here, so two stacks compare by identity, unlike Bukkit's ItemStack.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** A stack set to 0 or less is empty: it becomes air. */
    public void setAmount(int amount) {
        this.amount = Math.max(0, amount);
        if (this.amount == 0) {
            type = Material.AIR;
            meta = null;
            enchantments.clear();
        }
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (Damageable for items with durability), or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : type.getMaxDurability() > 0 ? new DamageableMeta() : new Meta();
    }

    /** Stores a copy of the meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        // Enchantments are kept apart from the meta here, so setting a meta leaves them; in Bukkit
        // they are part of it.
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    /** Same type, meta and enchantments; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta)
                && enchantments.equals(other.enchantments);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    private static class Meta implements ItemMeta {
        String displayName;
        List<String> lore;
        int damage;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            displayName = name;
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.setLore(lore);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta other && getClass() == other.getClass() && damage == other.damage
                    && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, lore, damage);
        }
    }

    private static class DamageableMeta extends Meta implements Damageable {
        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }
    }
}
