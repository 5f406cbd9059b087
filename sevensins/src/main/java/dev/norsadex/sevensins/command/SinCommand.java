/*
 * Runs the /sin command and carries out each sin's active and ultimate ability. onCommand
 * dispatches on the first argument: info, active and ult are for players, and set, reroll and give
 * need sevensins.admin; any other word shows the help text. triggerActive and triggerUltimate look
 * up the player's sin in SinManager, read a per-sin cooldown from config, and announce and run the
 * matching ability method only after checkAndStartCooldown passes. Timed abilities put the
 * caster's UUID into SinManager's shared sets and maps and schedule BukkitRunnables on the plugin
 * that remove it again, and getTargetPlayer picks the player nearest the caster's line of sight.
 */
package dev.norsadex.sevensins.command;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import dev.norsadex.sevensins.SevenSinsPlugin;
import dev.norsadex.sevensins.sin.SinManager;
import dev.norsadex.sevensins.sin.SinType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class SinCommand implements CommandExecutor, TabCompleter {

    /**
     * Supplies the config read on every command and ability, and owns every task scheduled here.
     */
    private final SevenSinsPlugin plugin;
    private final SinManager sinManager;
    /**
     * One generator is shared by the Greed appraisal roll, the Greed wheel and the Gluttony steal
     * pick.
     */
    private final Random random = new Random();
    /**
     * Holds the latest pending Doppelganger restore task for each Envy caster, keyed by the
     * caster's UUID, so a recast can cancel the one it replaces.
     */
    private final Map<UUID, BukkitRunnable> envyExpiryTasks = new HashMap<>();

    public SinCommand(SevenSinsPlugin plugin) {
        this.plugin = plugin;
        // The manager is fetched once here, so the plugin must have created its SinManager before
        // it builds this command.
        this.sinManager = plugin.getSinManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lower-cased, so "INFO" and "Info" both match; the later arguments
        // keep their case until each branch handles it.
        String sub = args[0].toLowerCase();

        if (sub.equals("info")) {
            if (sender instanceof Player player) {
                SinType sin = sinManager.getSin(player.getUniqueId());
                if (sin == null) {
                    player.sendMessage(getPrefix() + ChatColor.RED + "You do not have a sin assigned yet.");
                    return true;
                }
                player.sendMessage(getPrefix() + "Your current Sin is " + sin.getDisplayName() + ChatColor.GRAY + ".");
                player.sendMessage(ChatColor.GRAY + "--- Abilities ---");
                // A description such as "Rage\n&cBurn" becomes two chat lines, each with its &
                // colour codes translated on its own.
                for (String descLine : sin.getDescription().split("\n")) {
                    player.sendMessage(ChatColor.GRAY + "- " + ChatColor.translateAlternateColorCodes('&', descLine));
                }
            } else {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            }
            return true;
        }

        if (sub.equals("active")) {
            if (sender instanceof Player player) {
                triggerActive(player);
            } else {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            }
            return true;
        }

        if (sub.equals("ult") || sub.equals("ultimate")) {
            if (sender instanceof Player player) {
                triggerUltimate(player);
            } else {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            }
            return true;
        }

        if (sub.equals("set")) {
            // The permission check comes before the argument count check, so players without
            // permission never see the usage line.
            if (!sender.hasPermission("sevensins.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + "Usage: /sin set <player> <sin>");
                return true;
            }
            // Bukkit.getPlayer only finds online players, so an offline name ends here with
            // "Player not found."
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            try {
                // Upper-casing lets "wrath" resolve to WRATH; a name that is not a constant throws
                // IllegalArgumentException, which the catch turns into the list of valid sins.
                SinType sin = SinType.valueOf(args[2].toUpperCase());
                sinManager.setSin(target.getUniqueId(), sin);
                sender.sendMessage(getPrefix() + ChatColor.GREEN + "Successfully set " + target.getName() + "'s sin to " + sin.getDisplayName());
            } catch (IllegalArgumentException e) {
                // This list is typed out by hand, so it has to be edited whenever SinType gains or
                // loses a constant.
                sender.sendMessage(ChatColor.RED + "Invalid sin. Available: WRATH, GREED, PRIDE, ENVY, GLUTTONY, SLOTH, LUST");
            }
            return true;
        }

        if (sub.equals("reroll")) {
            if (sender instanceof Player player) {
                // Admins reroll at once through the manager; everyone else is only pointed at the
                // Sinner's Heart item.
                if (player.hasPermission("sevensins.admin")) {
                    sinManager.rerollSin(player.getUniqueId());
                    player.sendMessage(getPrefix() + ChatColor.GREEN + "Rerolled successfully!");
                } else {
                    player.sendMessage(ChatColor.RED + "Use a Sinner's Heart to reroll your sin.");
                }
            } else {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            }
            return true;
        }

        if (sub.equals("give") || sub.equals("giveheart")) {
            if (!sender.hasPermission("sevensins.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            Player target;
            // The target is the named player if one is given, otherwise the sender when the sender
            // is a player; the console must always name someone.
            if (args.length >= 2) {
                target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
            } else if (sender instanceof Player player) {
                target = player;
            } else {
                sender.sendMessage(ChatColor.RED + "Usage: /sin give <player>");
                return true;
            }
            // A heart that does not fit in a full inventory is dropped at the target's feet.
            target.getInventory().addItem(SevenSinsPlugin.createSinnersHeart()).values()
                    .forEach(left -> target.getWorld().dropItemNaturally(target.getLocation(), left));
            // Each use hands out exactly one heart, whether it went into the inventory or was
            // dropped.
            sender.sendMessage(getPrefix() + ChatColor.GREEN + "Gave 1 Sinner's Heart to " + target.getName() + ".");
            return true;
        }

        // Any unknown subcommand falls back to the help text rather than an error.
        sendHelp(sender);
        return true;
    }

    /**
     * The three admin lines are sent only to senders holding sevensins.admin; the giveheart alias
     * works but is not listed.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_RED + "=== SevenSins Commands ===");
        sender.sendMessage(ChatColor.GRAY + "/sin info - Check your current sin details.");
        sender.sendMessage(ChatColor.GRAY + "/sin active - Trigger your active ability.");
        sender.sendMessage(ChatColor.GRAY + "/sin ult - Trigger your ultimate ability.");
        if (sender.hasPermission("sevensins.admin")) {
            sender.sendMessage(ChatColor.RED + "/sin set <player> <sin> - Change a player's sin.");
            sender.sendMessage(ChatColor.RED + "/sin reroll - Reroll your sin (Admin override).");
            sender.sendMessage(ChatColor.RED + "/sin give [player] - Give a Sinner's Heart to a player.");
        }
    }

    private String getPrefix() {
        // The prefix is read from config on every call, so a changed config applies to the next
        // message; the default is used when messages.prefix is unset.
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.prefix", "&8[&4&lSevenSins&8] &7"));
    }

    public void triggerActive(Player player) {
        // Path for this sin's active cooldown, for example "cooldowns.wrath.active", with 45 used
        // when it is missing.
        SinType sin = sinManager.getSin(player.getUniqueId());
        if (sin == null) {
            player.sendMessage(getPrefix() + ChatColor.RED + "You do not have a sin assigned.");
            return;
        }

        String cdPath = "cooldowns." + sin.name().toLowerCase() + ".active";
        int cd = plugin.getConfig().getInt(cdPath, 45);

        // The cooldown is checked and started before the ability runs, so an ability that then
        // stops early, for example when it finds no target, still uses it up; on a false result
        // nothing further is sent from here.
        if (!sinManager.checkAndStartCooldown(player, "active", cd)) return;

        String useMsg = plugin.getConfig().getString("messages.ability-active-use", "&aYou activated your Active ability: %name%!");
        // %name% is replaced with the enum constant name, such as GREED, not the display name, and
        // the & codes are translated after the replacement.
        useMsg = ChatColor.translateAlternateColorCodes('&', useMsg.replace("%name%", sin.name()));
        player.sendMessage(useMsg);

        // Each of the seven constants has a case; a constant added to SinType without a case here
        // would be announced and then do nothing.
        switch (sin) {
            case WRATH -> activateWrathActive(player);
            case GREED -> activateGreedActive(player);
            case PRIDE -> activatePrideActive(player);
            case ENVY -> activateEnvyActive(player);
            case GLUTTONY -> activateGluttonyActive(player);
            case SLOTH -> activateSlothActive(player);
            case LUST -> activateLustActive(player);
        }
    }

    public void triggerUltimate(Player player) {
        SinType sin = sinManager.getSin(player.getUniqueId());
        if (sin == null) {
            player.sendMessage(getPrefix() + ChatColor.RED + "You do not have a sin assigned.");
            return;
        }

        // Same flow as triggerActive, but with the "ult" cooldown key, paths such as
        // "cooldowns.greed.ult", and a default of 120.
        String cdPath = "cooldowns." + sin.name().toLowerCase() + ".ult";
        int cd = plugin.getConfig().getInt(cdPath, 120);

        if (!sinManager.checkAndStartCooldown(player, "ult", cd)) return;

        String useMsg = plugin.getConfig().getString("messages.ability-ult-use", "&6You activated your Ultimate ability: %name%!");
        useMsg = ChatColor.translateAlternateColorCodes('&', useMsg.replace("%name%", sin.name()));
        player.sendMessage(useMsg);

        switch (sin) {
            case WRATH -> activateWrathUlt(player);
            case GREED -> activateGreedUlt(player);
            case PRIDE -> activatePrideUlt(player);
            case ENVY -> activateEnvyUlt(player);
            case GLUTTONY -> activateGluttonyUlt(player);
            case SLOTH -> activateSlothUlt(player);
            case LUST -> activateLustUlt(player);
        }
    }

    // --- WRATH ---
    private void activateWrathActive(Player player) {
        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, 0));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 0));
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 200, 0));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1.2f);
        
        // The aura task runs every 5 ticks and adds 5 per run, so it stops after 40 runs, in step
        // with the 200-tick effects, or sooner if the player leaves; Player.spawnParticle shows
        // the particles only to that player.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 200 || !player.isOnline()) {
                    cancel();
                    return;
                }
                player.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 3, 0.3, 0.5, 0.3, new Particle.DustOptions(Color.RED, 1));
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0, 5);
    }

    private void activateWrathUlt(Player player) {
        // Y is set after normalising, so looking straight ahead gives (1, 0.2, 0), which the
        // multiply turns into a dash velocity of (2.5, 0.5, 0).
        Vector dir = player.getLocation().getDirection().normalize().setY(0.2);
        player.setVelocity(dir.multiply(2.5));
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1f, 0.5f);
        
        // Runs every 2 ticks for 10 runs, about one second of dash, hitting whatever comes within
        // 2 blocks on the way.
        new BukkitRunnable() {
            int elapsed = 0;
            // Filled across runs, so each living entity takes the 8 damage at most once per dash
            // even if it stays in range for several runs.
            final Set<UUID> damaged = new HashSet<>();
            
            @Override
            public void run() {
                if (elapsed >= 10 || !player.isOnline()) {
                    cancel();
                    return;
                }
                player.spawnParticle(Particle.DUST, player.getLocation().add(0, 0.5, 0), 10, 0.2, 0.2, 0.2, new Particle.DustOptions(Color.fromRGB(150, 0, 0), 1.5f));
                for (Entity entity : player.getNearbyEntities(2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity target) {
                        if (!entity.equals(player) && !damaged.contains(target.getUniqueId())) {
                            // Passing the player as the damage source credits the hit to the
                            // caster.
                            target.damage(8.0, player);
                            damaged.add(target.getUniqueId());
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 0.8f);
                            target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, target.getLocation().add(0, 1, 0), 10);
                        }
                    }
                }
                elapsed++;
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    // --- GREED ---
    private void activateGreedActive(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty main hand is AIR, so this stops before any meta lookup or roll.
        if (item.getType() == Material.AIR) {
            player.sendMessage(ChatColor.RED + "Hold a tool, weapon, or armor piece to appraise it!");
            return;
        }
        
        ItemMeta meta = item.getItemMeta();
        // Some items have no meta at all, and both the repair and the enchant steps depend on it.
        if (meta == null) {
            player.sendMessage(ChatColor.RED + "This item cannot be appraised.");
            return;
        }

        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.8f, 1.2f);
        player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3);

        boolean upgraded = false;

        // Restore durability by 15%
        if (meta instanceof Damageable damageable) {
            int currentDamage = damageable.getDamage();
            if (currentDamage > 0) {
                int maxDurability = item.getType().getMaxDurability();
                // The cast rounds down; a diamond sword with 1561 max durability is repaired by
                // 234, so damage 500 becomes 266, and Math.max stops it from going below 0.
                int repairAmount = (int) (maxDurability * 0.15);
                damageable.setDamage(Math.max(0, currentDamage - repairAmount));
                // getItemMeta hands back a copy, so the change only reaches the item once the meta
                // is set back.
                item.setItemMeta(damageable);
                player.sendMessage(ChatColor.GOLD + "Appraisal: Item repaired by 15%!");
                upgraded = true;
            }
        }

        // 25% chance to add/upgrade enchantment
        if (random.nextDouble() < 0.25) {
            List<Enchantment> applicableEnchants = new ArrayList<>();
            // Only enchantments that canEnchantItem accepts for this item are candidates; one is
            // picked at random with equal odds.
            for (Enchantment enc : Enchantment.values()) {
                if (enc.canEnchantItem(item)) {
                    applicableEnchants.add(enc);
                }
            }

            if (!applicableEnchants.isEmpty()) {
                Enchantment target = applicableEnchants.get(random.nextInt(applicableEnchants.size()));
                int currentLvl = item.getEnchantmentLevel(target);
                // A pick already at its maximum level, such as Sharpness V, changes nothing, and
                // no second pick is made.
                if (currentLvl < target.getMaxLevel()) {
                    // The unsafe variant skips Bukkit's usual restriction checks; the level still
                    // never passes the maximum because of the check above.
                    item.addUnsafeEnchantment(target, currentLvl + 1);
                    player.sendMessage(ChatColor.GREEN + "Appraisal Success! Added/Upgraded enchantment: " + target.getKey().getKey().toUpperCase());
                    upgraded = true;
                }
            }
        }

        // Only reached when neither the repair nor the enchant step changed the item.
        if (!upgraded) {
            player.sendMessage(ChatColor.YELLOW + "Appraisal complete. The item is authentic, but no upgrades were applied.");
        }
    }

    private void activateGreedUlt(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_COW_BELL, 1f, 1f);
        player.sendMessage(ChatColor.GOLD + "Spinning the Wheel of Fortune...");
        
        // Show rapid particle flashes / sound counter
        new BukkitRunnable() {
            int count = 0;
            @Override
            public void run() {
                if (count >= 10 || !player.isOnline()) {
                    cancel();
                    // A player who left during the spin gets no result.
                    if (player.isOnline()) {
                        applyWheelResult(player);
                    }
                    return;
                }
                player.spawnParticle(Particle.GLOW, player.getLocation().add(0, 1.5, 0), 10, 0.4, 0.4, 0.4, 0.1);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.5f, 0.8f + (count * 0.1f));
                count++;
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    private void applyWheelResult(Player player) {
        // Each of the eight outcomes has a 1 in 8 chance: cases 1 to 4 are buffs for 300 ticks (15
        // s), cases 5 to 8 are debuffs for 200 ticks (10 s), and amplifier 2 means level III, 1
        // means II and 0 means I.
        int choice = random.nextInt(8) + 1; // 1 to 8
        player.spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation().add(0, 1, 0), 30, 0.3, 0.3, 0.3);

        switch (choice) {
            case 1 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 300, 2));
                player.sendMessage(ChatColor.GREEN + "Wheel of Fortune: STRENGTH III for 15s!");
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
            }
            case 2 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 2));
                player.sendMessage(ChatColor.GREEN + "Wheel of Fortune: SPEED III for 15s!");
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
            }
            case 3 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 300, 1));
                player.sendMessage(ChatColor.GREEN + "Wheel of Fortune: REGENERATION II for 15s!");
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
            }
            case 4 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 300, 2));
                player.sendMessage(ChatColor.GREEN + "Wheel of Fortune: RESISTANCE III for 15s!");
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.2f);
            }
            case 5 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 1));
                player.sendMessage(ChatColor.RED + "Wheel of Fortune: SLOWNESS II for 10s!");
                player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 0.8f);
            }
            case 6 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 200, 0));
                player.sendMessage(ChatColor.RED + "Wheel of Fortune: BLINDNESS for 10s!");
                player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 0.8f);
            }
            case 7 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 1));
                player.sendMessage(ChatColor.RED + "Wheel of Fortune: POISON II for 10s!");
                player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 0.8f);
            }
            case 8 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 200, 1));
                player.sendMessage(ChatColor.RED + "Wheel of Fortune: WEAKNESS II for 10s!");
                player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 0.8f);
            }
        }
    }

    // --- PRIDE ---
    private void activatePrideActive(Player player) {
        // The UUID goes into the shared unshakable set for the length of the effect; a knockback
        // resistance base of 1.0 is full resistance.
        sinManager.getActiveUnshakable().add(player.getUniqueId());
        player.getAttribute(Attribute.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        player.playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1f, 0.8f);
        
        // Adds 5 every 5 ticks and ends at 100, so the immunity lasts 5 seconds; the base value is
        // set back to 0.0 and the set entry removed when it ends.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 100 || !player.isOnline()) {
                    cancel();
                    if (player.isOnline()) {
                        sinManager.getActiveUnshakable().remove(player.getUniqueId());
                        player.getAttribute(Attribute.KNOCKBACK_RESISTANCE).setBaseValue(0.0);
                        player.sendMessage(ChatColor.RED + "Knockback immunity expired.");
                    }
                    return;
                }
                player.spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 2, 0.3, 0.5, 0.3, 0.05);
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0, 5);
    }

    private void activatePrideUlt(Player player) {
        Player target = getTargetPlayer(player, 15.0);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "No player in sight within 15 blocks to duel!");
            return;
        }

        // The arena is fixed where the caster stood when casting; it does not follow either
        // duelist.
        Location arenaCenter = player.getLocation();
        // The entry is keyed by the challenger's UUID and also records both duelists; the task
        // below removes it after 300 ticks or as soon as either duelist goes offline.
        sinManager.getActiveArenas().put(player.getUniqueId(), new SinManager.ArenaInfo(arenaCenter, player.getUniqueId(), target.getUniqueId(), 15000L));

        player.sendMessage(ChatColor.LIGHT_PURPLE + "You have challenged " + target.getName() + " to a duel!");
        target.sendMessage(ChatColor.LIGHT_PURPLE + player.getName() + " has challenged you to a duel!");
        player.playSound(player.getLocation(), Sound.EVENT_RAID_HORN, 1f, 1f);
        target.playSound(target.getLocation(), Sound.EVENT_RAID_HORN, 1f, 1f);

        // Spawn particle walls
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 300 || !player.isOnline() || !target.isOnline()) {
                    cancel();
                    sinManager.getActiveArenas().remove(player.getUniqueId());
                    if (player.isOnline()) player.sendMessage(ChatColor.RED + "The Pride Arena has collapsed.");
                    if (target.isOnline()) target.sendMessage(ChatColor.RED + "The Pride Arena has collapsed.");
                    return;
                }
                // 360 / 15 gives 24 flame points on a circle of radius 6 blocks, half a block
                // above the centre, redrawn every 10 ticks, 30 times in all.
                for (double angle = 0; angle < 360; angle += 15) {
                    double radians = Math.toRadians(angle);
                    double x = Math.cos(radians) * 6.0;
                    double z = Math.sin(radians) * 6.0;
                    Location particleLoc = arenaCenter.clone().add(x, 0.5, z);
                    // Spawned through the world, so every nearby client sees the ring, unlike the
                    // Player.spawnParticle effects elsewhere.
                    particleLoc.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0, 0, 0, 0.01);
                }
                ticks += 10;
            }
        }.runTaskTimer(plugin, 0, 10);
    }

    // --- ENVY ---
    private void activateEnvyActive(Player player) {
        Player nearest = null;
        // Starts at the 15-block limit and shrinks to each closer match; since the test is <=, a
        // player exactly 15 blocks away still counts, and on equal distances the later player in
        // the online list wins.
        double minDist = 15.0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(player)) continue;
            if (!online.getWorld().equals(player.getWorld())) continue;
            double dist = online.getLocation().distance(player.getLocation());
            if (dist <= minDist) {
                minDist = dist;
                nearest = online;
            }
        }

        if (nearest == null) {
            player.sendMessage(ChatColor.RED + "No player nearby within 15 blocks to mimic.");
            return;
        }

        // Mimicking needs the nearest player to have a sin; the caster's own active cooldown was
        // already started by triggerActive, so it is spent even if this check fails.
        SinType targetSin = sinManager.getSin(nearest.getUniqueId());
        if (targetSin == null) {
            player.sendMessage(ChatColor.RED + "Target player does not have a sin to mimic.");
            return;
        }

        player.sendMessage(ChatColor.GREEN + "Mimicked active ability of " + nearest.getName() + " (" + targetSin.name() + ")!");
        player.spawnParticle(Particle.WITCH, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3);
        player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1f, 1.2f);
        
        // Mimic target's sin active logic directly (avoiding cooldown checks inside specific active functions)
        switch (targetSin) {
            // These are the private ability methods, so the mimicked ability runs on the caster,
            // not on the target.
            case WRATH -> activateWrathActive(player);
            case GREED -> activateGreedActive(player);
            case PRIDE -> activatePrideActive(player);
            case ENVY -> player.sendMessage(ChatColor.GREEN + "Mimicked Envy active... mimicking mimic does nothing.");
            case GLUTTONY -> activateGluttonyActive(player);
            case SLOTH -> activateSlothActive(player);
            case LUST -> activateLustActive(player);
        }
    }

    private void activateEnvyUlt(Player player) {
        Player target = getTargetPlayer(player, 15.0);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "No player in sight within 15 blocks to copy!");
            return;
        }

        UUID envyUUID = player.getUniqueId();
        // Save profile if not already saved
        if (!sinManager.getSavedProfiles().containsKey(envyUUID)) {
            sinManager.getSavedProfiles().put(envyUUID, new SinManager.SavedProfile(player));
        }
        // Maps the Envy caster to the player being copied for as long as the disguise lasts.
        sinManager.getCopiedPlayers().put(envyUUID, target.getUniqueId());

        // Update display names
        player.setDisplayName(target.getDisplayName());
        player.setPlayerListName(target.getPlayerListName());
        // The custom name is the target's plain name, shown above the caster because visibility is
        // switched on.
        player.setCustomName(target.getName());
        player.setCustomNameVisible(true);

        // Update profile properties/skin
        try {
            PlayerProfile targetProfile = target.getPlayerProfile();
            PlayerProfile playerProfile = player.getPlayerProfile();
            // All profile properties are swapped, including the texture property that carries the
            // skin, so the caster also shows the target's skin.
            playerProfile.clearProperties();
            for (ProfileProperty prop : targetProfile.getProperties()) {
                playerProfile.setProperty(prop);
            }
            player.setPlayerProfile(playerProfile);

            // Refresh visual player entity visibility to clients
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.hidePlayer(plugin, player);
                online.showPlayer(plugin, player);
            }
        } catch (Exception e) {
            // A failure here is only logged; the name changes made above stay in place until
            // expiry.
            plugin.getLogger().warning("Could not copy player skin properties completely: " + e.getMessage());
        }

        player.sendMessage(ChatColor.GREEN + "Doppelganger: Copied skin and username of " + target.getName() + " for 3 minutes!");
        player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 1f, 1f);

        // Expiration Task (3 minutes = 3600 ticks). A recast replaces the earlier cast's task, so
        // the new disguise lasts its full 3 minutes.
        BukkitRunnable expiry = new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline()) {
                    // Removing the saved profile before restoring it means the next cast will save
                    // the caster's real identity again.
                    SinManager.SavedProfile saved = sinManager.getSavedProfiles().remove(envyUUID);
                    if (saved != null) {
                        saved.restore(player);
                        player.sendMessage(ChatColor.RED + "Doppelganger expired. Your identity has been restored.");
                    }
                    sinManager.getCopiedPlayers().remove(envyUUID);
                }
            }
        };
        // Map.put returns the task it replaces; cancelling it stops the earlier timer. With casts
        // at tick 0 and tick 1000, the restore runs only at tick 4600.
        BukkitRunnable previousExpiry = envyExpiryTasks.put(envyUUID, expiry);
        if (previousExpiry != null) previousExpiry.cancel();
        expiry.runTaskLater(plugin, 3600L);
    }

    // --- GLUTTONY ---
    private void activateGluttonyActive(Player player) {
        Player target = getTargetPlayer(player, 12.0);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "No player in sight within 12 blocks to devour effects from.");
            return;
        }

        // Only these nine types count as positive, and only those can be stolen.
        List<PotionEffect> positiveEffects = new ArrayList<>();
        for (PotionEffect effect : target.getActivePotionEffects()) {
            PotionEffectType type = effect.getType();
            if (type.equals(PotionEffectType.SPEED) || type.equals(PotionEffectType.STRENGTH) || 
                type.equals(PotionEffectType.RESISTANCE) || type.equals(PotionEffectType.REGENERATION) || 
                type.equals(PotionEffectType.FIRE_RESISTANCE) || type.equals(PotionEffectType.HASTE) || 
                type.equals(PotionEffectType.INVISIBILITY) || type.equals(PotionEffectType.WATER_BREATHING) || 
                type.equals(PotionEffectType.ABSORPTION)) {
                positiveEffects.add(effect);
            }
        }

        if (positiveEffects.isEmpty()) {
            player.sendMessage(ChatColor.RED + target.getName() + " has no positive potion effects to steal!");
            return;
        }

        // One qualifying effect is picked with equal odds.
        PotionEffect stolen = positiveEffects.get(random.nextInt(positiveEffects.size()));
        target.removePotionEffect(stolen.getType());
        // The same PotionEffect object is given to the caster, so the remaining duration and
        // amplifier carry over as they were on the target.
        player.addPotionEffect(stolen);

        player.sendMessage(ChatColor.GREEN + "Devoured " + stolen.getType().getKey().getKey().toUpperCase() + " from " + target.getName() + "!");
        target.sendMessage(ChatColor.RED + player.getName() + " has stolen your " + stolen.getType().getKey().getKey().toUpperCase() + " effect!");
        player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EAT, 1f, 0.8f);
        // Spawned through the caster, so only the caster sees the particles, even though they
        // appear at the target.
        player.spawnParticle(Particle.HAPPY_VILLAGER, target.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3);
    }

    private void activateGluttonyUlt(Player player) {
        // This method only keeps the UUID in the shared soul-feast set for the duration; it does
        // not compute the lifesteal the message mentions.
        sinManager.getActiveSoulFeast().add(player.getUniqueId());
        player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1f, 1.2f);
        player.sendMessage(ChatColor.DARK_GREEN + "Soul Feast: Active for 20 seconds. 2% Lifesteal per hit!");

        // Runs every 20 ticks and stops once elapsed reaches 20, so the effect lasts 20 seconds.
        new BukkitRunnable() {
            int elapsed = 0;
            @Override
            public void run() {
                if (elapsed >= 20 || !player.isOnline()) {
                    cancel();
                    if (player.isOnline()) {
                        sinManager.getActiveSoulFeast().remove(player.getUniqueId());
                        player.sendMessage(ChatColor.RED + "Soul Feast expired.");
                    }
                    return;
                }
                player.spawnParticle(Particle.SNEEZE, player.getLocation().add(0, 1, 0), 3, 0.3, 0.5, 0.3);
                elapsed++;
            }
        }.runTaskTimer(plugin, 0, 20);
    }

    // --- SLOTH ---
    private void activateSlothActive(Player player) {
        UUID uuid = player.getUniqueId();
        // The UUID stays in the hibernation set for the length of the task; this method does not
        // apply the invincibility or freezing the message describes.
        sinManager.getActiveHibernation().add(uuid);
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1f, 0.5f);
        player.sendMessage(ChatColor.GRAY + "Hibernating: Invincible and frozen for 5 seconds.");

        // Runs at once and then every 20 ticks; elapsed 0 to 4 heal five times, and the sixth run,
        // about 5 seconds in, ends the hibernation.
        new BukkitRunnable() {
            int elapsed = 0;
            @Override
            public void run() {
                if (elapsed >= 5 || !player.isOnline()) {
                    cancel();
                    if (player.isOnline()) {
                        sinManager.getActiveHibernation().remove(uuid);
                        player.sendMessage(ChatColor.GREEN + "Hibernation complete!");
                        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.2f);
                    }
                    return;
                }
                // Heal 6% max health per second
                double heal = player.getMaxHealth() * 0.06;
                // With 20 max health each run heals 1.2, so up to 6 in all, capped at max health.
                player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + heal));
                player.spawnParticle(Particle.HEART, player.getLocation().add(0, 1, 0), 5, 0.3, 0.5, 0.3);
                elapsed++;
            }
        }.runTaskTimer(plugin, 0, 20);
    }

    private void activateSlothUlt(Player player) {
        // Membership in the retribution set is the whole effect here; the set entry is removed 300
        // ticks (15 seconds) later.
        sinManager.getActiveRetribution().add(player.getUniqueId());
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 1f, 0.5f);
        player.sendMessage(ChatColor.GRAY + "Retribution: Active for 15 seconds. 50% damage reflected back!");

        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline()) {
                    sinManager.getActiveRetribution().remove(player.getUniqueId());
                    player.sendMessage(ChatColor.RED + "Retribution expired.");
                }
            }
        }.runTaskLater(plugin, 300L);
    }

    // --- LUST ---
    private void activateLustActive(Player player) {
        Location center = player.getLocation();
        player.playSound(center, Sound.ENTITY_PHANTOM_BITE, 1f, 1.5f);
        // Location.add changes center itself, so from here on center is one block above the
        // caster's feet and the pull aims there.
        player.spawnParticle(Particle.HEART, center.add(0, 1, 0), 20, 1.0, 0.5, 1.0);

        // Pull nearby players toward center
        for (Entity entity : player.getNearbyEntities(12.0, 6.0, 12.0)) {
            if (entity instanceof Player target && !target.equals(player)) {
                Vector pull = center.toVector().subtract(target.getLocation().toVector());
                double dist = pull.length();
                // Players within half a block are skipped, which also keeps normalize away from a
                // zero-length vector.
                if (dist > 0.5) {
                    // The vector is normalised, scaled to 1.2 and then given a fixed Y of 0.4; a
                    // player 10 blocks due east on level ground gets roughly (-1.2, 0.4, 0).
                    pull.normalize().multiply(1.2).setY(0.4);
                    target.setVelocity(pull);
                    target.sendMessage(ChatColor.RED + "You are being pulled in by " + player.getName() + "'s allure!");
                    target.playSound(target.getLocation(), Sound.ENTITY_FISHING_BOBBER_RETRIEVE, 0.5f, 1.0f);
                }
            }
        }
    }

    private void activateLustUlt(Player player) {
        Player target = getTargetPlayer(player, 15.0);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "No player in sight within 15 blocks to lock onto!");
            return;
        }

        UUID lustUUID = player.getUniqueId();
        // Maps the Lust caster to the locked target; the task below removes the entry 300 ticks
        // later whether or not either player is online.
        sinManager.getLustLockons().put(lustUUID, target.getUniqueId());

        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 300, 0));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 0));

        player.sendMessage(ChatColor.DARK_PURPLE + "Locked onto " + target.getName() + "! You deal extra damage, and their healing is reduced by 30%!");
        target.sendMessage(ChatColor.DARK_PURPLE + player.getName() + " has locked onto you! Your healing is reduced by 30%!");
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1.5f);

        new BukkitRunnable() {
            @Override
            public void run() {
                sinManager.getLustLockons().remove(lustUUID);
                if (player.isOnline()) player.sendMessage(ChatColor.RED + "Lock-on expired.");
                if (target.isOnline()) target.sendMessage(ChatColor.RED + "Lock-on expired.");
            }
        }.runTaskLater(plugin, 300L);
    }

    /**
     * Picks the other player in the same world, within maxDistance of the caster's eyes, whose
     * chest is closest to where the caster is looking; returns null when none qualify.
     */
    private Player getTargetPlayer(Player player, double maxDistance) {
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();

        Player bestTarget = null;
        // Cosine 0.95 is about 18 degrees off the line of sight; a player 10 blocks ahead and 2 to
        // the side scores 10/√104 ≈ 0.98 and qualifies, while one 4 to the side scores 10/√116 ≈
        // 0.93 and does not.
        double bestDot = 0.95; // threshold cosine for target aiming

        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.equals(player)) continue;
            if (!target.getWorld().equals(player.getWorld())) continue;

            // Aiming is measured to one block above the target's feet, and the distance is
            // measured from the caster's eyes.
            Location targetLoc = target.getLocation().add(0, 1, 0);
            Vector toTarget = targetLoc.toVector().subtract(eye.toVector());
            double dist = toTarget.length();
            // Distance only filters candidates; among those in range the one with the highest
            // cosine wins, not the nearest.
            if (dist <= maxDistance) {
                toTarget.normalize();
                double dot = dir.dot(toTarget);
                if (dot > bestDot) {
                    bestDot = dot;
                    bestTarget = target;
                }
            }
        }
        return bestTarget;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The admin-only entries are offered only to senders with sevensins.admin, matching
            // the help text; the ult alias ultimate and give alias giveheart are never suggested.
            List<String> list = new ArrayList<>(Arrays.asList("info", "active", "ult"));
            if (sender.hasPermission("sevensins.admin")) {
                list.add("set");
                list.add("reroll");
                list.add("give");
            }
            return list.stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        // giveheart is not suggested as a subcommand, but player names are still completed after
        // it.
        if (args.length == 2 && (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("giveheart"))) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            // Matching ignores case, but the suggestions are the upper-case constant names, which
            // set accepts because it upper-cases the argument.
            return Arrays.stream(SinType.values())
                    .map(Enum::name)
                    .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
