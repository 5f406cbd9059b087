/*
 * Holds each player's assigned sin in memory, saves it to a JSON file in the plugin data folder,
 * and keeps the per-player runtime state that ability code needs: cooldown expiry times, sets of
 * players with an effect running, duel arenas, saved identities and lock-on pairs. The constructor
 * loads the file once, and each call to setSin, including through rerollSin, rewrites the whole
 * file. The effect, arena and copy collections are not written by saveData. They are handed out as
 * live references, so callers add and remove entries directly, and their contents last only as
 * long as this manager.
 */
package dev.norsadex.sevensins.sin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import dev.norsadex.sevensins.SevenSinsPlugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class SinManager {

    private final SevenSinsPlugin plugin;
    /**
     * This is the authoritative sin for each player UUID, and a missing key means the player has
     * no sin. It is the only map that saveData writes.
     */
    private final Map<UUID, SinType> playerSins = new HashMap<>();
    private final File dataFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // Ability cooldown expiry times per player
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    
    // Track ongoing effects
    private final Set<UUID> activeRage = new HashSet<>();
    private final Set<UUID> activeUnshakable = new HashSet<>();
    private final Set<UUID> activeSoulFeast = new HashSet<>();
    private final Set<UUID> activeRetribution = new HashSet<>();
    private final Set<UUID> activeHibernation = new HashSet<>();
    
    // Duel arenas tracker
    private final Map<UUID, ArenaInfo> activeArenas = new HashMap<>();
    
    // Envy copying storage
    private final Map<UUID, SavedProfile> savedProfiles = new HashMap<>();
    private final Map<UUID, UUID> copiedPlayers = new HashMap<>();

    // Lust lock-on tracking
    private final Map<UUID, UUID> lustLockons = new HashMap<>();

    public SinManager(SevenSinsPlugin plugin) {
        this.plugin = plugin;
        // The path is set before loadData runs, because loadData reads dataFile.
        this.dataFile = new File(plugin.getDataFolder(), "player_data.json");
        loadData();
    }

    // --- Core Data Management ---

    public SinType getSin(UUID uuid) {
        return playerSins.get(uuid);
    }

    /**
     * Passing null clears the sin. In either case the whole file is rewritten before anything is
     * sent, and offline players or a null sin get no message.
     */
    public void setSin(UUID uuid, SinType sin) {
        if (sin == null) {
            playerSins.remove(uuid);
        } else {
            playerSins.put(uuid, sin);
        }
        saveData();
        
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && sin != null) {
            // %sin% is replaced by the already colour-translated display name, then the & codes in
            // the configured template are translated.
            String msg = plugin.getConfig().getString("messages.sin-assigned", "&7Your soul has been bound to the sin of %sin%&7!");
            msg = ChatColor.translateAlternateColorCodes('&', msg.replace("%sin%", sin.getDisplayName()));
            player.sendMessage(msg);
            
            // Print abilities description list, color-formatted
            player.sendMessage(ChatColor.GRAY + "--- Abilities ---");
            // Each description line separated by \n becomes its own chat message, with & codes
            // translated line by line.
            for (String descLine : sin.getDescription().split("\n")) {
                player.sendMessage(ChatColor.GRAY + "- " + ChatColor.translateAlternateColorCodes('&', descLine));
            }
        }
    }

    public boolean hasSin(UUID uuid) {
        return playerSins.containsKey(uuid);
    }

    /**
     * This keeps drawing until the pick differs from the current sin. With no current sin the
     * first pick is accepted, because getRandom never returns null. The length check would stop an
     * endless loop if only one sin existed.
     */
    public void rerollSin(UUID uuid) {
        SinType current = getSin(uuid);
        SinType next;
        do {
            next = SinType.getRandom();
        } while (next == current && SinType.values().length > 1);
        setSin(uuid, next);
    }

    // --- Cooldown Handling ---

    public boolean checkAndStartCooldown(Player player, String abilityKey, int durationSeconds) {
        // Returns true and starts the cooldown only if none is running for this ability key.
        // Otherwise it tells the player the whole seconds left and returns false, leaving the
        // expiry unchanged.
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Map<String, Long> playerCooldowns = cooldowns.computeIfAbsent(uuid, k -> new HashMap<>());

        if (playerCooldowns.containsKey(abilityKey)) {
            long expiry = playerCooldowns.get(abilityKey);
            if (now < expiry) {
                // Integer division truncates, so 3500 ms left shows as 3s and anything under one
                // second shows as 0s.
                long timeLeft = (expiry - now) / 1000;
                String msg = plugin.getConfig().getString("messages.ability-cooldown", "&cThis ability is on cooldown for %time%s.");
                msg = ChatColor.translateAlternateColorCodes('&', msg.replace("%time%", String.valueOf(timeLeft)));
                player.sendMessage(msg);
                return false;
            }
        }

        // Start cooldown
        playerCooldowns.put(abilityKey, now + (durationSeconds * 1000L));
        return true;
    }

    /**
     * Drops every ability cooldown for the player at once, so the next checkAndStartCooldown for
     * any key succeeds.
     */
    public void resetCooldowns(UUID uuid) {
        cooldowns.remove(uuid);
    }

    // --- Active Effect Registries ---

    public Set<UUID> getActiveRage() { return activeRage; }
    /**
     * These getters return the live collections, not copies, so callers change the shared state
     * directly; nothing in this class clears them.
     */
    public Set<UUID> getActiveUnshakable() { return activeUnshakable; }
    public Set<UUID> getActiveSoulFeast() { return activeSoulFeast; }
    public Set<UUID> getActiveRetribution() { return activeRetribution; }
    public Set<UUID> getActiveHibernation() { return activeHibernation; }
    public Map<UUID, ArenaInfo> getActiveArenas() { return activeArenas; }
    public Map<UUID, SavedProfile> getSavedProfiles() { return savedProfiles; }
    public Map<UUID, UUID> getCopiedPlayers() { return copiedPlayers; }
    public Map<UUID, UUID> getLustLockons() { return lustLockons; }

    // --- Save / Load System ---

    public void saveData() {
        // Creating the folder on first save keeps FileWriter from failing on a missing parent
        // directory.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        try (FileWriter writer = new FileWriter(dataFile)) {
            // UUIDs and enum names are stored as strings, which is the shape loadData reads back.
            Map<String, String> stringMap = new HashMap<>();
            for (Map.Entry<UUID, SinType> entry : playerSins.entrySet()) {
                stringMap.put(entry.getKey().toString(), entry.getValue().name());
            }
            gson.toJson(stringMap, writer);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory map keeps the change.
            plugin.getLogger().severe("Could not save player sins data: " + e.getMessage());
        }
    }

    public void loadData() {
        // With no file yet there are no saved sins, and the map stays empty.
        if (!dataFile.exists()) return;
        try (FileReader reader = new FileReader(dataFile)) {
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> stringMap = gson.fromJson(reader, type);
            // Gson returns null for an empty file, so nothing is loaded in that case.
            if (stringMap != null) {
                for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                    try {
                        // A malformed UUID and an unknown sin name both throw
                        // IllegalArgumentException, so a bad entry is skipped with a warning while
                        // the remaining entries still load.
                        playerSins.put(UUID.fromString(entry.getKey()), SinType.valueOf(entry.getValue()));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Unknown sin: " + entry.getValue() + " for player UUID " + entry.getKey());
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            // Unreadable or malformed JSON is logged, and any entries already put before the
            // failure stay in the map.
            plugin.getLogger().severe("Could not load player sins data: " + e.getMessage());
        }
    }

    // --- Inner classes for tracking ---

    public static class ArenaInfo {
        /**
         * Records a duel between two players around a centre point. The expiry is fixed at
         * construction as the current time plus durationMs.
         */
        private final Location center;
        private final UUID pridePlayer;
        private final UUID targetPlayer;
        private final long expiryTime;

        public ArenaInfo(Location center, UUID pridePlayer, UUID targetPlayer, long durationMs) {
            this.center = center;
            this.pridePlayer = pridePlayer;
            this.targetPlayer = targetPlayer;
            this.expiryTime = System.currentTimeMillis() + durationMs;
        }

        public Location getCenter() { return center; }
        public UUID getPridePlayer() { return pridePlayer; }
        public UUID getTargetPlayer() { return targetPlayer; }
        /**
         * The comparison is strictly after expiry, so at the exact expiry millisecond the arena
         * still counts as active.
         */
        public boolean isExpired() { return System.currentTimeMillis() > expiryTime; }
    }

    public static class SavedProfile {
        /**
         * A snapshot of the player's name fields and profile, taken at construction so that
         * restore can put them back later.
         */
        private final String displayName;
        private final String listName;
        private final PlayerProfile profileCopy;

        public SavedProfile(Player player) {
            this.displayName = player.getDisplayName();
            this.listName = player.getPlayerListName();
            this.profileCopy = player.getPlayerProfile();
        }

        public void restore(Player player) {
            player.setDisplayName(displayName);
            player.setPlayerListName(listName);
            // Clears any custom name tag set on the player.
            player.setCustomName(null);
            player.setCustomNameVisible(false);
            player.setPlayerProfile(profileCopy);
            
            // Update visual form
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Hiding and then showing the player to each online viewer makes their clients
                // load the player again, this time with the restored profile.
                online.hidePlayer(Bukkit.getPluginManager().getPlugin("SevenSins"), player);
                online.showPlayer(Bukkit.getPluginManager().getPlugin("SevenSins"), player);
            }
        }
    }
}
