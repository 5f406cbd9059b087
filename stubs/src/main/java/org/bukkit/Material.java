// Part of the stand-in for the Paper API and server (see README.md): not the real API.
// Only a few materials are known here; each carries its max stack size and max durability.
package org.bukkit;

public enum Material {
    AIR(0, 0), STONE(64, 0), COBBLESTONE(64, 0), DIRT(64, 0), DIAMOND_ORE(64, 0), DIAMOND(64, 0),
    CHEST(64, 0), BARREL(64, 0), GOLD_INGOT(64, 0), REDSTONE(64, 0), NETHER_STAR(64, 0),
    ROTTEN_FLESH(64, 0), BONE(64, 0), ENDER_PEARL(16, 0), SADDLE(1, 0), SHIELD(1, 336),
    DIAMOND_PICKAXE(1, 1561), IRON_PICKAXE(1, 250), DIAMOND_SWORD(1, 1561), IRON_SWORD(1, 250);

    private final int maxStackSize;
    private final short maxDurability;

    Material(int maxStackSize, int maxDurability) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
