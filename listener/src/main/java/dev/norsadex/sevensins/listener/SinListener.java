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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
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

/**
 * Applies each sin's passive modifiers through Bukkit events, and routes the offhand-swap key to
 * the sin abilities. Every handler looks the sin up from SinManager on each call, so a reroll
 * takes effect on the player's next event.
 */
public class SinListener implements Listener {

    private final SevenSinsPlugin plugin;
    private final SinManager sinManager;
    private final Random random = new Random();
    private boolean reflecting;

    public SinListener(SevenSinsPlugin plugin) {
        this.plugin = plugin;
        this.sinManager = plugin.getSinManager();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Auto-assign sin if none
        if (!sinManager.hasSin(player.getUniqueId())) {
            // Runs 20 ticks (one second) after join. hasSin is checked again inside the task
            // because a sin may have been assigned during that delay, and without the recheck the
            // player would get a second reroll and a second heart. A player who left during the
            // delay gets both on the next join.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && !sinManager.hasSin(player.getUniqueId())) {
                    sinManager.rerollSin(player.getUniqueId());
                    // A heart that does not fit in a full inventory is dropped at the player's feet.
                    player.getInventory().addItem(SevenSinsPlugin.createSinnersHeart()).values()
                            .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                    player.sendMessage(ChatColor.GOLD + "You have spawned with a " 
                            + ChatColor.LIGHT_PURPLE + "Sinner's Heart" 
                            + ChatColor.GOLD + " to reroll your Sin!");
                }
            }, 20L);
        }
    }

    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!sinManager.hasSin(player.getUniqueId())) return;

        // The swap is cancelled only for players with a sin, so F works as the ability key for
        // them and as a normal swap for everyone else.
        event.setCancelled(true); // Prevent actual swap

        if (player.isSneaking()) {
            plugin.getSinCommand().triggerUltimate(player);
        } else {
            plugin.getSinCommand().triggerActive(player);
        }
    }

    /**
     * Runs at HIGH priority, so these multipliers apply to damage that lower-priority listeners
     * already adjusted. With ignoreCancelled, damage that is already cancelled is skipped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        
        SinType sin = sinManager.getSin(player.getUniqueId());
        if (sin == null) return;

        // Wrath: +20% damage taken
        if (sin == SinType.WRATH) {
            event.setDamage(event.getDamage() * 1.2);
        }

        // Greed: +50% fire damage taken
        if (sin == SinType.GREED) {
            EntityDamageEvent.DamageCause cause = event.getCause();
            if (cause == EntityDamageEvent.DamageCause.FIRE 
                    || cause == EntityDamageEvent.DamageCause.LAVA
                    || cause == EntityDamageEvent.DamageCause.FIRE_TICK
                    || cause == EntityDamageEvent.DamageCause.HOT_FLOOR) {
                event.setDamage(event.getDamage() * 1.5);
            }
        }

        // Pride: +100% fall damage
        if (sin == SinType.PRIDE && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setDamage(event.getDamage() * 2.0);
        }

        // Hibernation: cancel all incoming damage while hibernating
        if (sinManager.getActiveHibernation().contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * This event is also delivered to onEntityDamage. For a player victim, the two handlers'
     * multipliers stack, and the order between them at equal priority is not fixed by this class.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Handle attacker modifiers
        if (event.getDamager() instanceof Player attacker) {
            SinType attackerSin = sinManager.getSin(attacker.getUniqueId());
            
            if (attackerSin != null) {
                // Wrath: Rage Mode (+0.5% dmg per 1% missing health, up to +50% dmg at 0 health)
                if (attackerSin == SinType.WRATH) {
                    double maxHealth = attacker.getMaxHealth();
                    double currentHealth = attacker.getHealth();
                    double healthRatio = currentHealth / maxHealth;
                    // Scales linearly from 1.0 at full health to 1.5 at zero health. For example,
                    // 10 of 20 health gives a ratio of 0.5 and a multiplier of 1.25.
                    double multiplier = 1.0 + (1.0 - healthRatio) * 0.5;
                    event.setDamage(event.getDamage() * multiplier);
                }
                
                // Pride: +25% damage if health >= 80%
                if (attackerSin == SinType.PRIDE) {
                    double maxHealth = attacker.getMaxHealth();
                    double currentHealth = attacker.getHealth();
                    // The check is inclusive. At 16 of 20 health (exactly 0.8) the bonus still
                    // applies.
                    if (currentHealth / maxHealth >= 0.8) {
                        event.setDamage(event.getDamage() * 1.25);
                    }
                }

                // Envy: -20% damage dealt if there is no other player within 15 blocks
                if (attackerSin == SinType.ENVY) {
                    boolean playerNearby = false;
                    // Only players in the same world are measured, because distance() between
                    // locations in different worlds throws.
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        if (!online.equals(attacker) && online.getWorld().equals(attacker.getWorld())) {
                            if (online.getLocation().distance(attacker.getLocation()) <= 15) {
                                playerNearby = true;
                                break;
                            }
                        }
                    }
                    if (!playerNearby) {
                        event.setDamage(event.getDamage() * 0.8);
                    }
                }

                // Gluttony: Soul Feast mode (heal 2% of max health on each hit)
                if (attackerSin == SinType.GLUTTONY && sinManager.getActiveSoulFeast().contains(attacker.getUniqueId())) {
                    // The heal is clamped to max health. With 20 max health, each hit restores 0.4
                    // health.
                    double healAmount = attacker.getMaxHealth() * 0.02;
                    double newHealth = Math.min(attacker.getMaxHealth(), attacker.getHealth() + healAmount);
                    attacker.setHealth(newHealth);
                    
                    // Visual feedback
                    attacker.playSound(attacker.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.5f, 1.2f);
                }

                // Sloth: -20% damage dealt
                if (attackerSin == SinType.SLOTH) {
                    // This multiplier is applied after the Wrath, Pride and Envy checks, and
                    // multiplication is order-independent. A player has only one sin, though, so
                    // at most one of these branches runs.
                    event.setDamage(event.getDamage() * 0.8);
                }
            }
        }

        // Handle defender modifiers
        if (event.getEntity() instanceof Player victim) {
            SinType victimSin = sinManager.getSin(victim.getUniqueId());

            if (victimSin != null) {
                // Sloth: Retribution Mode (return 50% damage to attacker)
                if (victimSin == SinType.SLOTH && sinManager.getActiveRetribution().contains(victim.getUniqueId())) {
                    if (event.getDamager() instanceof LivingEntity attackerEntity && !reflecting) {
                        // The reflected damage reads the amount after the attacker modifiers above
                        // have been applied. The event's own damage is not reduced by it.
                        double damageToReturn = event.getDamage() * 0.5;
                        // The victim is passed as the damage source. If the attacker is also a
                        // player in Retribution, this call raises a new damage event against the
                        // victim, which is not reflected again.
                        reflecting = true;
                        attackerEntity.damage(damageToReturn, victim);
                        reflecting = false;
                        attackerEntity.getWorld().playSound(attackerEntity.getLocation(), Sound.ENCHANT_THORNS_HIT, 0.6f, 0.8f);
                    }
                }

                // Lust: Hit from behind bonus (+20% damage dealt to victim if attacker is behind victim)
                if (victimSin == SinType.LUST && event.getDamager() instanceof LivingEntity attackerEntity) {
                    // Both vectors are flattened to the horizontal plane before normalizing. If
                    // the attacker is exactly above or below the victim, the second vector has
                    // zero length and normalize() yields NaN, so the dot < -0.5 check is false.
                    Vector victimDir = victim.getLocation().getDirection().setY(0).normalize();
                    Vector directionToAttacker = attackerEntity.getLocation().toVector()
                            .subtract(victim.getLocation().toVector()).setY(0).normalize();
                    
                    double dot = victimDir.dot(directionToAttacker);
                    // If the attacker is behind the victim (dot product is less than -0.5, representing > 120 degrees)
                    if (dot < -0.5) {
                        event.setDamage(event.getDamage() * 1.2);
                        victim.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_HURT_SWEET_BERRY_BUSH, 0.5f, 0.8f);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        SinType sin = sinManager.getSin(player.getUniqueId());

        // Greed Passive: random extra block drops unless the tool has Fortune II or higher
        if (sin == SinType.GREED) {
            Block block = event.getBlock();
            ItemStack tool = player.getInventory().getItemInMainHand();

            // No bonus if player has Fortune II or higher
            if (tool.getEnchantmentLevel(Enchantment.FORTUNE) >= 2) return;

            Collection<ItemStack> drops = block.getDrops(tool);
            // Returning here, before setDropItems(false), leaves vanilla handling in place for
            // blocks with no drops.
            if (drops.isEmpty()) return;

            // Cancel Bukkit's natural drops to strictly control the multiplier
            event.setDropItems(false);

            // Reroll actual drops with added bonuses
            for (ItemStack drop : drops) {
                // Roll 0 to 2: original amount (33%), double amount (33%), or triple amount (33%).
                int originalAmount = drop.getAmount();
                
                int bonus = 0;
                // Each stack is rolled independently. For example, 2 of an item become 2, 4 or 6,
                // each with probability 1/3.
                int roll = random.nextInt(3); // 0, 1, 2
                if (roll == 1) {
                    bonus = originalAmount; // Double
                } else if (roll == 2) {
                    bonus = originalAmount * 2; // Triple
                }

                ItemStack finalDrop = drop.clone();
                // The amount is set with no cap at the item's maximum stack size.
                finalDrop.setAmount(originalAmount + bonus);
                
                block.getWorld().dropItemNaturally(block.getLocation(), finalDrop);
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Only kills credited to a player get the bonus. Environmental deaths return here.
        if (event.getEntity().getKiller() == null) return;
        Player killer = event.getEntity().getKiller();
        SinType sin = sinManager.getSin(killer.getUniqueId());

        if (sin == SinType.GREED) {
            ItemStack tool = killer.getInventory().getItemInMainHand();
            // If the killer's weapon has Looting II or higher, add no further bonuses
            if (tool.getEnchantmentLevel(Enchantment.LOOTING) >= 2) {
                return;
            }

            // Add random bonus drops: 0, +1, or +2 to each stack
            List<ItemStack> drops = event.getDrops();
            // This edits the event's own drop list in place, so the change carries into what
            // actually drops. An empty list simply adds nothing.
            for (ItemStack drop : drops) {
                int bonus = random.nextInt(3); // 0 to 2
                drop.setAmount(drop.getAmount() + bonus);
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (item == null) return;

        SinType sin = sinManager.getSin(player.getUniqueId());

        // Pride passive: Cannot block with a shield
        if (sin == SinType.PRIDE && item.getType() == Material.SHIELD) {
            // This returns before the heart check, which matters only for shields. It cancels both
            // right-clicks and left-clicks made while holding a shield.
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Your pride prevents you from hiding behind a shield!");
            return;
        }

        // Sinner's Heart: consume one to reroll the sin
        if (item.getType() == Material.NETHER_STAR && item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            // The whole meta of a real heart must match, so a nether star renamed to its name
            // does not count as a heart. Only a right click uses it.
            if (meta.hasDisplayName() && meta.equals(SevenSinsPlugin.createSinnersHeart().getItemMeta())
                    && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
                // The use is cancelled before one item is removed from the held stack. When the
                // amount reaches zero the stack is emptied.
                event.setCancelled(true);
                item.setAmount(item.getAmount() - 1);
                
                sinManager.rerollSin(player.getUniqueId());
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                player.spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    @EventHandler
    public void onEntityRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;

        // Lust Lock-On: regeneration is reduced for lockon targets
        for (Map.Entry<UUID, UUID> entry : sinManager.getLustLockons().entrySet()) {
            if (entry.getValue().equals(target.getUniqueId())) {
                // Reduce health regen by 30% while locked on
                event.setAmount(event.getAmount() * 0.7);
                target.spawnParticle(Particle.HEART, target.getLocation().add(0, 1, 0), 5, 0.3, 0.3, 0.3, 0.05);
                break;
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Sloth Hibernation: immobilize players who activated Hibernation
        if (sinManager.getActiveHibernation().contains(uuid)) {
            Location from = event.getFrom();
            Location to = event.getTo();
            // Only horizontal motion is blocked. A move that changes only Y or the view direction
            // goes through, and when X or Z changes the player is snapped back to the from
            // position.
            if (to != null && (from.getX() != to.getX() || from.getZ() != to.getZ())) {
                // Keep X, Y and Z from original, but allow yaw and pitch to move so head can look around
                event.setTo(new Location(from.getWorld(), from.getX(), from.getY(), from.getZ(), to.getYaw(), to.getPitch()));
            }
            // Hibernating players are not checked against arena borders.
            return;
        }

        // Pride Arena Boundaries (6 block radius border)
        for (Map.Entry<UUID, SinManager.ArenaInfo> entry : sinManager.getActiveArenas().entrySet()) {
            SinManager.ArenaInfo arena = entry.getValue();
            // Expired arenas are skipped here but not removed, so their cleanup has to happen
            // elsewhere.
            if (arena.isExpired()) continue;
            
            if (uuid.equals(arena.getPridePlayer()) || uuid.equals(arena.getTargetPlayer())) {
                Location center = arena.getCenter();
                Location current = player.getLocation();
                
                if (current.getWorld().equals(center.getWorld())) {
                    double dist = current.distance(center);
                    // The distance is measured in 3D, so height above the center counts toward the
                    // 6-block radius. At 6 or less nothing happens. Beyond 6, a velocity of 0.5
                    // toward the center is set on every move event, and the message repeats each
                    // time.
                    if (dist > 6.0) {
                        // Push the player back toward the arena center
                        Vector back = center.toVector().subtract(current.toVector()).normalize().multiply(0.5);
                        player.setVelocity(back);
                        player.sendMessage(ChatColor.RED + "You cannot leave the Pride Arena!");
                        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 0.5f);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        SinType sin = sinManager.getSin(player.getUniqueId());

        if (sin == SinType.GLUTTONY) {
            // Gluttony modifiers:
            // 1. Hunger depletes 2x faster
            // 2. 50% more food and extra saturation when eating
            // 3. Apply Nausea I when food <= 8

            int currentFood = player.getFoodLevel();
            // getFoodLevel() on the player is still the old value while the event holds the new
            // one. That difference is what separates eating from depletion.
            int newFood = event.getFoodLevel();

            if (newFood > currentFood) {
                // Restoration (Eating)
                int diff = newFood - currentFood;
                // The bonus is truncated, so a gain of 1 adds nothing. A gain of 6 becomes 9,
                // capped at 20, and saturation also rises by 3, capped at 20.
                int extra = (int) (diff * 0.5);
                event.setFoodLevel(Math.min(20, newFood + extra));
                player.setSaturation(Math.min(20f, player.getSaturation() + extra));
            } else if (newFood < currentFood) {
                // Natural decrease (depletes 2x faster)
                int diff = currentFood - newFood;
                // A drop of 1 becomes a drop of 2, clamped so food never goes below zero.
                event.setFoodLevel(Math.max(0, currentFood - diff * 2));
            }

            // Apply Nausea if hunger is low
            if (event.getFoodLevel() <= 8) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0, true, false));
            }
        }
    }
}
