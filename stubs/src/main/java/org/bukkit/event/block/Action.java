// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.event.block;

public enum Action {
    /**
     * Bukkit also has PHYSICAL.
     */
    LEFT_CLICK_AIR, LEFT_CLICK_BLOCK, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
