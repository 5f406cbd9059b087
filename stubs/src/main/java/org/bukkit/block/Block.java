// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public BlockState getState() {
        return type == Material.CHEST || type == Material.BARREL ? new Container() : new BlockState();
    }

    /** One item of the block's own material, plus one for each level of Fortune on the tool. */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        List<ItemStack> drops = new ArrayList<>();
        if (!type.isAir()) {
            // Unlike the game, any non-air block drops itself, one more per Fortune level.
            drops.add(new ItemStack(type, 1 + tool.getEnchantmentLevel(Enchantment.FORTUNE)));
        }
        return drops;
    }
}
