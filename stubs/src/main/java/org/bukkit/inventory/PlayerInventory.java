// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

/** 36 slots; slot 0 is the main hand. */
public class PlayerInventory {
    /**
     * 36 slots, hand fixed at 0; Paper also holds armour and off hand, and the hand follows the
     * held slot.
     */
    private final ItemStack[] slots = new ItemStack[36];

    /** The stack in the hand itself (a change to it changes the inventory), or air. */
    public ItemStack getItemInMainHand() {
        return slots[0] == null ? new ItemStack(Material.AIR) : slots[0];
    }

    public void setItemInMainHand(ItemStack item) {
        slots[0] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Fills similar stacks first, then empty slots; returns, by argument index, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            int max = items[i].getMaxStackSize();
            for (int pass = 0; pass < 2; pass++) {
                for (int s = 0; s < slots.length && left > 0; s++) {
                    boolean empty = slots[s] == null || slots[s].getType().isAir();
                    if (pass == 0 && !empty && slots[s].isSimilar(items[i])) {
                        int added = Math.min(left, max - slots[s].getAmount());
                        slots[s].setAmount(slots[s].getAmount() + added);
                        left -= added;
                    } else if (pass == 1 && empty) {
                        slots[s] = items[i].clone();
                        slots[s].setAmount(Math.min(left, max));
                        left -= slots[s].getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
