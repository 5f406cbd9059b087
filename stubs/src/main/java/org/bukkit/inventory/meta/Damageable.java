// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.inventory.meta;

/** The meta of an item with durability: its damage is the durability used up. */
public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
