// Part of the stand-in for the Paper API and server (see README.md): not the real API.
// Particles do nothing here: drawing them is the game client's part.
package org.bukkit;

public enum Particle {
    CRIT, DAMAGE_INDICATOR, DUST, FLAME, GLOW, HAPPY_VILLAGER, HEART, PORTAL, SNEEZE,
    TOTEM_OF_UNDYING, WITCH;

    public static class DustOptions {
        /**
         * Ignored; Bukkit stores both.
         */
        public DustOptions(Color color, float size) {
        }
    }
}
