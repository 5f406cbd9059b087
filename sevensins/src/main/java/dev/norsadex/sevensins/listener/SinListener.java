package dev.norsadex.sevensins.listener;

import dev.norsadex.sevensins.SevenSinsPlugin;
import dev.norsadex.sevensins.sin.SinManager;
import dev.norsadex.sevensins.sin.SinType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SinListener implements Listener {

    private final SevenSinsPlugin plugin;
    private final SinManager sinManager;
    private final Random random = new Random();
    private boolean reflecting;

    public SinListener(SevenSinsPlugin plugin) {
        this.plugin = plugin;
        this.sinManager = plugin.getSinManager();
    }

    // Roll Sins & Sinner's Heart on First Join
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // If player has no sin, roll one and give them a Sinner's Heart
        if (!sinManager.hasSin(player.getUniqueId())) {
            // Run one second (20 ticks) after joining
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Checked again inside the task because the sin may have been assigned during the
                // 20-tick delay, which would otherwise hand out a second heart.
                // A player who left during the delay gets the sin and heart on the next join.
                if (player.isOnline() && !sinManager.hasSin(player.getUniqueId())) {
                    sinManager.rerollSin(player.getUniqueId());
                    // A heart that does not fit in a full inventory is dropped at the player's feet.
                    player.getInventory().addItem(SevenSinsPlugin.createSinnersHeart()).values()
                            .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                    player.sendMessage(ChatColor.GOLD + "You have spawned with a " + ChatColor.LIGHT_PURPLE + "Sinner's Heart" + ChatColor.GOLD + " to reroll your Sin!");
                }
            }, 20L);
        }
    }

    // Active Ability Activation (Press 'F' / Swap Hand Items)
    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!sinManager.hasSin(player.getUniqueId())) return;

        // Cancelled only for players with a sin, so players without one keep the normal hand swap
        // on F.
        event.setCancelled(true); // Prevent item swap
        
        // Sneaking (Shift + F) triggers the ultimate, otherwise the active ability
        if (player.isSneaking()) {
            plugin.getSinCommand().triggerUltimate(player);
        } else {
            plugin.getSinCommand().triggerActive(player);
        }
    }

    // Combat Effects
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // The multipliers below stack in sequence with those in onEntityDamageByEntity, which also
        // runs at HIGH priority for the same hit. For example, Wrath at half health taking 10
        // damage from a player becomes 10 * 1.2 = 12 here.
        if (!(event.getEntity() instanceof Player player)) return;

        SinType sin = sinManager.getSin(player.getUniqueId());
        if (sin == null) return;

        // Wrath: Take 20% extra damage
        if (sin == SinType.WRATH) {
            event.setDamage(event.getDamage() * 1.2);
        }

        // Greed: Take 50% extra damage from fire/lava
        if (sin == SinType.GREED) {
            EntityDamageEvent.DamageCause cause = event.getCause();
            if (cause == EntityDamageEvent.DamageCause.FIRE ||
                    cause == EntityDamageEvent.DamageCause.LAVA ||
                    cause == EntityDamageEvent.DamageCause.FIRE_TICK ||
                    cause == EntityDamageEvent.DamageCause.HOT_FLOOR) {
                event.setDamage(event.getDamage() * 1.5);
            }
        }

        // Pride: Take double fall damage
        if (sin == SinType.PRIDE) {
            if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
                event.setDamage(event.getDamage() * 2.0);
            }
        }

        // Hibernation: Cancel all damage while active
        if (sinManager.getActiveHibernation().contains(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // Sloth Retribution: Active period damage reflection is handled in onEntityDamageByEntity
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Outgoing damage effects
        if (event.getDamager() instanceof Player attacker) {
            SinType attackerSin = sinManager.getSin(attacker.getUniqueId());
            if (attackerSin != null) {

                // Wrath: +1% bonus damage per 2% missing health (up to 50%)
                if (attackerSin == SinType.WRATH) {
                    double healthRatio = attacker.getHealth() / attacker.getMaxHealth();
                    // The multiplier rises linearly from 1.0 at full health to 1.5 at zero health.
                    // At 10 of 20 health it is 1.0 + 0.5 * 0.5 = 1.25.
                    double multiplier = 1.0 + (1.0 - healthRatio) * 0.5;
                    event.setDamage(event.getDamage() * multiplier);
                }

                // Pride: +25% outgoing damage when health is at or above 80%
                if (attackerSin == SinType.PRIDE) {
                    double healthRatio = attacker.getHealth() / attacker.getMaxHealth();
                    if (healthRatio >= 0.80) {
                        event.setDamage(event.getDamage() * 1.25);
                    }
                }

                // Envy: -20% outgoing damage when no other player is within 15 blocks
                if (attackerSin == SinType.ENVY) {
                    boolean playerNearby = false;
                    // Distance is only compared within the same world, because Location.distance
                    // throws when the worlds differ.
                    for (Player p : plugin.getServer().getOnlinePlayers()) {
                        if (p.equals(attacker)) continue;
                        if (p.getWorld().equals(attacker.getWorld()) &&
                                p.getLocation().distance(attacker.getLocation()) <= 15.0) {
                            playerNearby = true;
                            break;
                        }
                    }
                    if (!playerNearby) {
                        event.setDamage(event.getDamage() * 0.80);
                    }
                }

                // Gluttony: Soul Feast Lifesteal (2% HP heal per hit)
                if (attackerSin == SinType.GLUTTONY && sinManager.getActiveSoulFeast().contains(attacker.getUniqueId())) {
                    // Heals by 2% of max health on every hit, before the damage is known, so even
                    // a hit with no damage heals. With 20 max health that is 0.4 per hit.
                    double healAmount = attacker.getMaxHealth() * 0.02;
                    double newHealth = Math.min(attacker.getMaxHealth(), attacker.getHealth() + healAmount);
                    attacker.setHealth(newHealth);
                    attacker.playSound(attacker.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.5f, 1.2f);
                }

                // Sloth: -20% damage dealt
                if (attackerSin == SinType.SLOTH) {
                    event.setDamage(event.getDamage() * 0.80);
                }

            }
        }

        // Incoming damage effects
        if (event.getEntity() instanceof Player victim) {
            SinType victimSin = sinManager.getSin(victim.getUniqueId());
            if (victimSin != null) {

                // Sloth: Retribution Return 50% damage
                if (victimSin == SinType.SLOTH && sinManager.getActiveRetribution().contains(victim.getUniqueId())) {
                    if (event.getDamager() instanceof LivingEntity attackerEntity && !reflecting) {
                        double damageToReturn = event.getDamage() * 0.5;
                        // Passing the victim as the source makes the returned damage a
                        // player-caused hit. It is not reflected again, even if the attacker is
                        // also a Sloth player with Retribution active.
                        reflecting = true;
                        attackerEntity.damage(damageToReturn, victim);
                        reflecting = false;
                        attackerEntity.getWorld().playSound(attackerEntity.getLocation(), Sound.ENCHANT_THORNS_HIT, 0.6f, 0.8f);
                    }
                }

                // Lust: backstab penalty (+20% damage if attacker is behind the lust player)
                if (victimSin == SinType.LUST && event.getDamager() instanceof LivingEntity attackerEntity) {
                    Vector victimDir = victim.getLocation().getDirection().setY(0).normalize();
                    // Y is zeroed before normalizing. An attacker standing exactly on the victim's
                    // X and Z gives a zero vector, and normalizing that gives NaN. The NaN
                    // comparison is then false, so no bonus is applied.
                    Vector diff = attackerEntity.getLocation().toVector().subtract(victim.getLocation().toVector()).setY(0).normalize();
                    double dot = victimDir.dot(diff);
                    // dot < -0.5 means the attacker is roughly behind the victim
                    if (dot < -0.5) {
                        event.setDamage(event.getDamage() * 1.20);
                        victim.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_HURT_SWEET_BERRY_BUSH, 0.5f, 0.8f);
                    }
                }
            }
        }
    }

    // Mining: Greed Block Drops (Fortune II equivalent)
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        SinType sin = sinManager.getSin(player.getUniqueId());

        if (sin == SinType.GREED) {
            if (player.getGameMode() == GameMode.CREATIVE || !event.isDropItems()) {
                return;
            }
            Block block = event.getBlock();
            // Containers are skipped so their contents keep the normal break handling instead of
            // being replaced by recomputed drops.
            if (block.getState() instanceof Container) {
                return;
            }

            ItemStack tool = player.getInventory().getItemInMainHand();
            if (tool.getType().isAir() || tool.getEnchantmentLevel(Enchantment.FORTUNE) >= 2 ||
                    tool.getEnchantmentLevel(Enchantment.SILK_TOUCH) > 0) {
                return; // Let vanilla Fortune or Silk Touch behave natively
            }

            // Clone tool and enchant with Fortune II to calculate the drop tables
            ItemStack fortuneTool = tool.clone();
            fortuneTool.addUnsafeEnchantment(Enchantment.FORTUNE, 2);

            Collection<ItemStack> drops = block.getDrops(fortuneTool, player);
            if (drops.isEmpty()) return;

            // Vanilla drops are turned off only after the Fortune II drops are known to be
            // non-empty, so a block with no computed drops keeps its normal behavior.
            event.setDropItems(false);
            for (ItemStack drop : drops) {
                block.getWorld().dropItemNaturally(block.getLocation(), drop);
            }
        }
    }

    // Hunting: Greed Mob Drops (bonus loot)
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;
        if (event.getEntity() instanceof Player) return; // Ignore PvP

        SinType sin = sinManager.getSin(killer.getUniqueId());
        if (sin == SinType.GREED) {
            ItemStack tool = killer.getInventory().getItemInMainHand();
            if (tool.getEnchantmentLevel(Enchantment.LOOTING) >= 2) {
                return; // Natively looted
            }

            List<ItemStack> drops = event.getDrops();
            for (ItemStack drop : drops) {
                // Add bonus drops (0 to 2 extra) for stackable items
                if (drop.getMaxStackSize() > 1 && !drop.hasItemMeta()) { // Only stackable items without meta
                    int bonus = random.nextInt(3); // 0, 1, or 2
                    drop.setAmount(Math.min(drop.getAmount() + bonus, drop.getMaxStackSize()));
                }
            }
        }
    }

    // Sinner's Heart Reroll Usage (Right click to use)
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (item == null) return;

        // Shield blocking prevention for Pride
        SinType sin = sinManager.getSin(player.getUniqueId());
        // Blocks every interaction with a held shield, including using it from the off hand.
        if (sin == SinType.PRIDE && item.getType() == Material.SHIELD) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Your pride prevents you from hiding behind a shield!");
            return;
        }

        if (item.getType() == Material.NETHER_STAR && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            // Matches the whole meta of a real heart, so a nether star renamed to its name does not
            // work as a heart. Only a right click uses it.
            if (meta.hasDisplayName() && meta.equals(SevenSinsPlugin.createSinnersHeart().getItemMeta())
                    && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
                event.setCancelled(true);

                // Consume the item
                item.setAmount(item.getAmount() - 1);

                // Reroll player Sin
                sinManager.rerollSin(player.getUniqueId());

                // Sound and visual effects
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                player.spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    // Lust Lock-On Healing Reduction
    @EventHandler
    public void onEntityRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;

        // Check if target is locked on by any player with Lust
        for (Map.Entry<UUID, UUID> entry : sinManager.getLustLockons().entrySet()) {
            if (entry.getValue().equals(target.getUniqueId())) {
                event.setAmount(event.getAmount() * 0.70);
                target.spawnParticle(Particle.HEART, target.getLocation().add(0, 1, 0), 5, 0.3, 0.3, 0.3, 0.05);
                break;
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Hibernation lock (blocks horizontal movement only)
        if (sinManager.getActiveHibernation().contains(uuid)) {
            Location from = event.getFrom();
            Location to = event.getTo();
            if (to != null) {
                // Allow Y axis movement but prevent horizontal movement
                if (from.getX() != to.getX() || from.getZ() != to.getZ()) {
                    event.setTo(new Location(from.getWorld(), from.getX(), to.getY(), from.getZ(), to.getYaw(), to.getPitch()));
                }
            }
            // Returns early, so a hibernating player is not pushed back by an arena.
            return;
        }

        // Pride Arena lock (Confine players within 6 blocks of the arena center)
        for (Map.Entry<UUID, SinManager.ArenaInfo> entry : sinManager.getActiveArenas().entrySet()) {
            SinManager.ArenaInfo arena = entry.getValue();
            // Expired arenas are skipped but not removed here.
            if (arena.isExpired()) continue;

            // Restrict both the Pride player and the target in the duel
            if (uuid.equals(arena.getPridePlayer()) || uuid.equals(arena.getTargetPlayer())) {
                Location center = arena.getCenter();
                Location current = player.getLocation();

                if (!current.getWorld().equals(center.getWorld())) continue;

                double radius = 6.0;
                double distance = current.distance(center);
                if (distance > radius) {
                    // Pushes toward the center at 0.5 blocks per tick instead of teleporting. The
                    // message and sound repeat on every move event while the player stays outside
                    // the radius.
                    Vector back = center.toVector().subtract(current.toVector()).normalize().multiply(0.5);
                    player.setVelocity(back);
                    player.sendMessage(ChatColor.RED + "You cannot leave the Pride Arena!");
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 0.5f);
                }
            }
        }
    }

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        SinType sin = sinManager.getSin(player.getUniqueId());
        if (sin == SinType.GLUTTONY) {
            int currentFood = player.getFoodLevel();
            int newFood = event.getFoodLevel();

            // Eating Boost: +50% food restoration gain from vanilla eating
            if (newFood > currentFood) {
                int diff = newFood - currentFood;
                // Truncates to an int, so a gain of 1 adds nothing. Six points gain 3 extra, and
                // the result is capped at 20.
                int extra = (int) (diff * 0.5);
                event.setFoodLevel(Math.min(20, newFood + extra));
                // Increase saturation too
                player.setSaturation(Math.min(20.0f, player.getSaturation() + extra));
            }
            // Burn Penalty: double hunger loss
            else if (newFood < currentFood) {
                int diff = currentFood - newFood;
                // Doubles the loss. A drop from 10 to 9 becomes 8, and the result never goes below
                // 0.
                event.setFoodLevel(Math.max(0, currentFood - diff * 2));
            }
            
            // Nausea when the food level is 8 or lower
            if (event.getFoodLevel() <= 8) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0, true, false));
            }
        }
    }
}
