/*
 * Bukkit plugin entry point that wires the sin system together and owns its lifecycle. On enable
 * it creates the shared SinManager and command handler, binds the "sin" command, registers the
 * listener, adds the Sinner's Heart recipe and starts a repeating task. On disable it undoes
 * temporary player changes before the manager saves its data. The listener and command reach the
 * manager through the getters here, so the manager has to be created before they use it. The
 * repeating task applies Sloth's slowness and shows Envy players the sin of whoever they are
 * looking at.
 */
package dev.norsadex.sevensins;

import dev.norsadex.sevensins.command.SinCommand;
import dev.norsadex.sevensins.listener.SinListener;
import dev.norsadex.sevensins.sin.SinManager;
import dev.norsadex.sevensins.sin.SinType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class SevenSinsPlugin extends JavaPlugin {

    private SinManager sinManager;
    private SinCommand sinCommand;

    @Override
    public void onEnable() {
        // Save default configuration
        saveDefaultConfig();

        // Initialize manager and command
        this.sinManager = new SinManager(this);
        // The manager is assigned first because the SinListener constructor reads it through
        // getSinManager and keeps the value it gets.
        this.sinCommand = new SinCommand(this);

        // Register command
        getCommand("sin").setExecutor(sinCommand);
        getCommand("sin").setTabCompleter(sinCommand);

        // Register listener
        getServer().getPluginManager().registerEvents(new SinListener(this), this);

        // Register crafting recipe
        registerRerollRecipe();

        // Start passive tasks (e.g. Sloth slowness, Envy actionbar)
        startPassiveScheduler();

        getLogger().info("SevenSins Plugin has been successfully enabled!");
    }

    @Override
    public void onDisable() {
        // Restore temporary states before shutting down
        
        // Restore saved Envy profiles
        for (UUID envyUUID : new ArrayList<>(sinManager.getSavedProfiles().keySet())) {
            // Loops over a copy of the key set because entries are removed inside the loop.
            // Profiles of players who are offline at shutdown are not restored here and stay in
            // the map.
            Player player = Bukkit.getPlayer(envyUUID);
            if (player != null && player.isOnline()) {
                SinManager.SavedProfile saved = sinManager.getSavedProfiles().remove(envyUUID);
                if (saved != null) saved.restore(player);
            }
        }

        // Reset knockback resistance of Unshakable players
        for (UUID unshakableUUID : sinManager.getActiveUnshakable()) {
            Player player = Bukkit.getPlayer(unshakableUUID);
            if (player != null && player.isOnline()) {
                // Sets the knockback resistance base value back to 0.0, which ends the Unshakable
                // effect for online players.
                player.getAttribute(Attribute.KNOCKBACK_RESISTANCE).setBaseValue(0.0);
            }
        }

        if (sinManager != null) {
            sinManager.saveData();
        }
        getLogger().info("SevenSins Plugin has been disabled.");
    }

    public SinManager getSinManager() {
        return sinManager;
    }

    public SinCommand getSinCommand() {
        return sinCommand;
    }

    /**
     * Builds a fresh item on every call. The listener identifies a heart by NETHER_STAR plus a meta
     * equal to this one's, so changing the name or lore breaks rerolling for hearts already in
     * inventories.
     */
    public static ItemStack createSinnersHeart() {
        ItemStack heart = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = heart.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Sinner's Heart");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Consume this dark artifact to reroll your sin.");
            lore.add(ChatColor.DARK_GRAY + "Right-click to use.");
            meta.setLore(lore);
            heart.setItemMeta(meta);
        }
        return heart;
    }

    private void registerRerollRecipe() {
        // The recipe result is the same heart that the listener compares against, so crafted
        // hearts can be used for rerolling.
        ItemStack heart = createSinnersHeart();
        NamespacedKey key = new NamespacedKey(this, "sinners_heart");
        ShapedRecipe recipe = new ShapedRecipe(key, heart);

        // A configured shape needs at least three rows, and only the first three are used. An
        // empty or missing list falls back to the built-in grid.
        List<String> shapeLines = getConfig().getStringList("recipe.shape");
        if (shapeLines.isEmpty()) {
            shapeLines = Arrays.asList("GRG", "RNR", "GRG");
        }

        recipe.shape(shapeLines.get(0), shapeLines.get(1), shapeLines.get(2));

        // Config values must be exact Material constant names, because valueOf throws for any
        // other string.
        Material g = Material.valueOf(getConfig().getString("recipe.ingredients.G", "GOLD_INGOT"));
        Material r = Material.valueOf(getConfig().getString("recipe.ingredients.R", "REDSTONE"));
        Material n = Material.valueOf(getConfig().getString("recipe.ingredients.N", "NETHER_STAR"));

        recipe.setIngredient('G', g);
        recipe.setIngredient('R', r);
        recipe.setIngredient('N', n);

        Bukkit.addRecipe(recipe);
    }

    private void startPassiveScheduler() {
        // Runs on the main thread with no initial delay and then every 5 ticks, which is four
        // times per second at 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    SinType sin = sinManager.getSin(player.getUniqueId());
                    if (sin == null) continue;

                    // Sloth Passive: Apply Slowness I
                    if (sin == SinType.SLOTH) {
                        if (!player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
                            // The effect lasts 100 ticks at amplifier 0 (Slowness I), is ambient
                            // and shows no particles. Because it is only added when missing, it is
                            // renewed within 5 ticks of running out.
                            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, true, false));
                        }
                    }

                    // Envy Passive: Display the looked-at player's sin
                    if (sin == SinType.ENVY) {
                        Player lookedAt = getLookedAtPlayer(player, 20.0);
                        if (lookedAt != null) {
                            SinType targetSin = sinManager.getSin(lookedAt.getUniqueId());
                            // The "&7" code in the fallback text is turned into a color by the
                            // translation on the next statement.
                            String targetSinName = targetSin != null ? targetSin.getDisplayName() : "&7None";
                            
                            String msg = ChatColor.translateAlternateColorCodes('&', 
                                "&a" + lookedAt.getName() + " &7has the Sin of: " + targetSinName);
                            
                            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
                                TextComponent.fromLegacyText(msg));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 0L, 5L); // Run every 5 ticks
    }

    private Player getLookedAtPlayer(Player player, double maxDist) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        Player best = null;
        // Only targets whose direction has a cosine above 0.98 with the view count, which is
        // roughly an 11.5 degree cone. The threshold is raised each time a match is found, so the
        // best-aligned player wins rather than the nearest one.
        double bestDot = 0.98; // Dot product threshold for visual targeting

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player) || !other.getWorld().equals(player.getWorld())) continue;
            // Aims one block above the target's feet, near body center. For example, a player 10
            // blocks ahead and 1 block to the side gives 10/sqrt(101) ≈ 0.995, so that player is
            // picked.
            Vector toOther = other.getLocation().add(0, 1, 0).toVector().subtract(eye.toVector());
            double dist = toOther.length();
            if (dist <= maxDist) {
                // Normalizing a zero-length vector yields NaN, and a NaN dot product never passes
                // the comparison, so a player at the exact eye position is skipped.
                toOther.normalize();
                double dot = direction.dot(toOther);
                if (dot > bestDot) {
                    bestDot = dot;
                    best = other;
                }
            }
        }
        return best;
    }
}
