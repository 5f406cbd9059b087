// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class Player extends LivingEntity {
    private boolean op;
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5;
    private String displayName;
    private String playerListName;
    private PlayerProfile profile;
    private String actionBar;
    private final Set<UUID> hidden = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name, UUID uniqueId, Location location) {
        super(name, uniqueId, location);
        displayName = name;
        playerListName = name;
        profile = new PlayerProfile();
    }

    /** Online while the server that holds this player lists it. */
    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An op has every permission. */
    @Override
    public boolean hasPermission(String permission) {
        // A non-op has no permission here, even ones Bukkit grants everyone by default.
        return op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPlayerListName() {
        return playerListName;
    }

    public void setPlayerListName(String playerListName) {
        this.playerListName = playerListName;
    }

    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile.clone();
    }

    /**
     * The plugin is ignored here; Bukkit keeps the player hidden until every plugin that hid it
     * shows it again.
     */
    public void hidePlayer(Plugin plugin, Player player) {
        hidden.add(player.getUniqueId());
    }

    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    /**
     * Empty here: no sound reaches anyone.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Empty here: no particles are shown.
     */
    public void spawnParticle(Particle particle, Location location, int count, Object... data) {
    }

    /** Breaks the block as this player: the break event, then, unless a listener turned them off, the drops. */
    public boolean breakBlock(Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (event.isDropItems() && gameMode != GameMode.CREATIVE) {
            for (ItemStack drop : block.getDrops(inventory.getItemInMainHand(), this)) {
                block.getWorld().dropItemNaturally(block.getLocation(), drop);
            }
        }
        block.setType(Material.AIR);
        return true;
    }

    /** The latest action-bar text, without colours. */
    public String getActionBar() {
        return actionBar;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            if (position == ChatMessageType.ACTION_BAR) {
                actionBar = text;
            } else {
                Player.this.sendMessage(text);
            }
        }
    }
}
