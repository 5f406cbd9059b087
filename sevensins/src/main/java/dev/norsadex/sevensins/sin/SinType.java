/*
 * Lists the seven sins a player can hold. Each has a display name with & colour codes, a
 * ChatColor, and a multi-line description of its abilities, which SinManager sends when a sin is
 * assigned. The data file stores the constant names, so renaming a constant makes existing entries
 * for it fail to load. getRandom picks one constant uniformly and is used for rerolls.
 */
package dev.norsadex.sevensins.sin;

import org.bukkit.ChatColor;

public enum SinType {
    /**
     * Descriptions are display text only. Lines are separated by \n because setSin splits on it,
     * and & codes may appear within a line.
     */
    WRATH("&c&lWrath", ChatColor.RED, 
          "Passive: Deal up to 50% more damage the lower your health is.\n" +
          "Active: Enter Rage Mode (Strength, Speed, Resistance) for 10s.\n" +
          "Ultimate: Blood Dash forward, damaging enemies you pass through.\n" +
          "Weakness: Take 20% more damage from all sources."),
          
    GREED("&6&lGreed", ChatColor.GOLD, 
          "Passive: Permanent Fortune II and Looting II equivalent.\n" +
          "Active: Appraise an item to randomly repair or buff it.\n" +
          "Ultimate: Spin the Wheel of Fortune for a major buff or debuff.\n" +
          "Weakness: Take 50% more damage from fire/lava."),
          
    PRIDE("&d&lPride", ChatColor.LIGHT_PURPLE, 
          "Passive: Deal 25% extra damage when above 80% HP.\n" +
          "Active: Complete knockback immunity for 5s.\n" +
          "Ultimate: Duel a targeted player in a temporary arena.\n" +
          "Weakness: Take double fall damage and cannot use shields."),
          
    ENVY("&a&lEnvy", ChatColor.GREEN, 
          "Passive: See the sins of players you look at on your actionbar.\n" +
          "Active: Mimic and execute the active ability of the nearest player's sin.\n" +
          "Ultimate: Copy the skin and display name of the target player for 3m.\n" +
          "Weakness: Deal 20% less damage when no other players are within 15 blocks."),
          
    GLUTTONY("&2&lGluttony", ChatColor.DARK_GREEN, 
          "Passive: Food saturation and hunger replenishment increased by 50%.\n" +
          "Active: Steal a random positive potion effect from a targeted player.\n" +
          "Ultimate: Gain 2% HP lifesteal per hit for 20s.\n" +
          "Weakness: Hunger drains 2x faster, and get nausea when hunger is low."),
          
    SLOTH("&7&lSloth", ChatColor.GRAY, 
          "Passive: Permanent Slowness I.\n" +
          "Active: Freeze in place, gain invincibility, and heal 30% health over 5s.\n" +
          "Ultimate: Reflect 50% of incoming damage back to attackers for 15s.\n" +
          "Weakness: Permanent Slowness I and deal 20% less melee damage."),
          
    LUST("&5&lLust", ChatColor.DARK_PURPLE, 
          "Passive: Villager trade prices reduced by 15%.\n" +
          "Active: Seduction pull pulls nearby players towards you.\n" +
          "Ultimate: Lock onto a target, reducing their healing and boosting your speed/strength.\n" +
          "Weakness: Take 20% more damage when hit from behind.");

    /**
     * The display name is stored raw with & codes, and getDisplayName translates them on each
     * call.
     */
    private final String displayName;
    private final ChatColor chatColor;
    private final String description;

    SinType(String displayName, ChatColor chatColor, String description) {
        this.displayName = displayName;
        this.chatColor = chatColor;
        this.description = description;
    }

    public String getDisplayName() {
        return ChatColor.translateAlternateColorCodes('&', displayName);
    }

    public ChatColor getChatColor() {
        return chatColor;
    }

    public String getDescription() {
        return description;
    }

    public static SinType getRandom() {
        // Math.random returns a value in [0, 1), so the index runs from 0 to 6. For example, 0.99
        // times 7 gives 6.93, which truncates to 6, LUST; the index never reaches 7.
        return values()[(int) (Math.random() * values().length)];
    }
}
