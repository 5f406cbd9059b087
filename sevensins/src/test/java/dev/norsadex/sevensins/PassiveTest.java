/*
 * Tests each sin's passive traits. Damage, death, food, interact, move and regain-health events
 * are fired through the server, and the values the plugin's listeners left on them are read back.
 * Block-break drops and the repeating passive timer are tested as well. Helper methods build the
 * events and players, and a shared counter gives each player a fresh name and each mined block a
 * fresh X.
 */
package dev.norsadex.sevensins;

import static dev.norsadex.sevensins.sin.SinType.ENVY;
import static dev.norsadex.sevensins.sin.SinType.GLUTTONY;
import static dev.norsadex.sevensins.sin.SinType.GREED;
import static dev.norsadex.sevensins.sin.SinType.LUST;
import static dev.norsadex.sevensins.sin.SinType.PRIDE;
import static dev.norsadex.sevensins.sin.SinType.SLOTH;
import static dev.norsadex.sevensins.sin.SinType.WRATH;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.HOT_FLOOR;
import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.LAVA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norsadex.sevensins.sin.SinType;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class PassiveTest extends ServerTest {
    /**
     * Incremented by the helpers so that joined names, and the X of each mined block, never repeat
     * within a test.
     */
    int count;

    /**
     * Returns the damage left after a fresh player with the given sin takes a 10-point hit of the
     * given cause.
     */
    double taken(SinType sin, EntityDamageEvent.DamageCause cause) {
        return fire(new EntityDamageEvent(join("Taker" + count++, sin), cause, 10)).getDamage();
    }

    /**
     * Returns the damage left on a 10-point melee hit from attacker to victim.
     */
    double dealt(Entity attacker, Entity victim) {
        return fire(new EntityDamageByEntityEvent(attacker, victim, ENTITY_ATTACK, 10)).getDamage();
    }

    /**
     * Material.AIR means mining bare-handed; any other type gets an iron pickaxe. The block is a
     * chest only for CHEST and diamond ore otherwise.
     */
    int dropped(SinType sin, GameMode mode, Material type, Enchantment enchantment, int level) {
        Player player = join("Miner" + count, sin);
        player.setGameMode(mode);
        if (type != Material.AIR) {
            ItemStack tool = new ItemStack(Material.IRON_PICKAXE);
            if (enchantment != null) {
                tool.addUnsafeEnchantment(enchantment, level);
            }
            player.getInventory().setItemInMainHand(tool);
        }
        Block block = server.getWorld().getBlockAt(count++, 60, 0);
        block.setType(type == Material.CHEST ? type : Material.DIAMOND_ORE);
        // Dropped items are cleared first, so the sum counts only this break.
        server.getWorld().getDroppedItems().clear();
        player.breakBlock(block);
        return server.getWorld().getDroppedItems().stream().mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * With a killer, a 100-point hit from that player comes before the death event; with null
     * there is none.
     */
    List<ItemStack> kill(LivingEntity victim, Player killer) {
        if (killer != null) {
            victim.damage(100, killer);
        }
        ItemStack named = new ItemStack(Material.BONE);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Trophy");
        named.setItemMeta(meta);
        // Index 0 is a plain stackable item. The 16 ender pearls, the saddle and the named bone
        // are the cases that must not grow.
        List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Material.ROTTEN_FLESH),
                new ItemStack(Material.ENDER_PEARL, 16), new ItemStack(Material.SADDLE), named));
        return fire(new EntityDeathEvent(victim, drops)).getDrops();
    }

    /**
     * Returns the food level after a change from `from` to `to` has gone through the listeners.
     */
    int food(Player player, int from, int to) {
        player.setFoodLevel(from);
        return fire(new FoodLevelChangeEvent(player, to)).getFoodLevel();
    }

    @Test
    void damageTakenFollowsEachSinsWeakness() {
        // Wrath takes 20% more, so 10 becomes 12.
        assertEquals(12.0, taken(WRATH, FALL), 1e-9);
        for (EntityDamageEvent.DamageCause cause : List.of(FIRE, LAVA, FIRE_TICK, HOT_FLOOR)) {
            // Every fire-type cause is 1.5 times for Greed, while falling is unchanged.
            assertEquals(15.0, taken(GREED, cause), 1e-9);
        }
        assertEquals(10.0, taken(GREED, FALL));
        // Pride takes double fall damage but ordinary fire damage.
        assertEquals(20.0, taken(PRIDE, FALL));
        assertEquals(10.0, taken(PRIDE, FIRE));
        Player sloth = join("Sloth", SLOTH);
        run(sloth, "sin active");
        // Hibernation cancels damage outright.
        assertTrue(fire(new EntityDamageEvent(sloth, FALL, 10)).isCancelled());
    }

    @Test
    void damageDealtFollowsTheAttackersSinAndTheLustVictimsBack() {
        LivingEntity target = mob(500, 0);
        Player wrath = join("Wrath", WRATH);
        wrath.setHealth(10);
        // Wrath at 10 health deals 25% more, so 10 becomes 12.5.
        assertEquals(12.5, dealt(wrath, target), 1e-9);
        Player pride = join("Pride", PRIDE);
        pride.setHealth(16);
        // Pride gets the same 25% at 16 health but not at 15.9, so 16 is the lowest health that
        // counts.
        assertEquals(12.5, dealt(pride, target), 1e-9);
        pride.setHealth(15.9);
        assertEquals(10.0, dealt(pride, target), 1e-9);
        // Sloth deals 20% less, so 10 becomes 8.
        assertEquals(8.0, dealt(join("Sloth", SLOTH), target), 1e-9);

        Player envy = at(join("Envy", ENVY), 1000, 0, 0);
        Player other = at(join("Other", WRATH), 1015.01, 0, 0);
        // With the nearest other player 15.01 away, Envy deals 20% less. Moved to exactly 15, the
        // penalty goes.
        assertEquals(8.0, dealt(envy, target), 1e-9);
        other.teleport(new Location(server.getWorld(), 1015, 64, 0));
        assertEquals(10.0, dealt(envy, target), 1e-9);

        Player lust = at(join("Lust", LUST), -500, 0, 0);
        // Only the first attacker position makes the hit on Lust 20% stronger (12). Two across, or
        // on the other side, leaves 10.
        assertEquals(12.0, dealt(mob(-499, -1), lust), 1e-9);
        assertEquals(10.0, dealt(mob(-498, -1), lust), 1e-9);
        assertEquals(10.0, dealt(mob(-500, 2), lust), 1e-9);
    }

    @Test
    void greedMinesWithFortuneTwoWhereVanillaWouldNot() {
        GameMode survival = GameMode.SURVIVAL;
        // Greed gets 3 diamonds with no enchant and with Fortune I, where Wrath gets 1.
        assertEquals(3, dropped(GREED, survival, Material.DIAMOND_ORE, null, 0));
        assertEquals(3, dropped(GREED, survival, Material.DIAMOND_ORE, Enchantment.FORTUNE, 1));
        assertEquals(1, dropped(WRATH, survival, Material.DIAMOND_ORE, null, 0));
        // A higher Fortune level already on the tool gives 4.
        assertEquals(4, dropped(GREED, survival, Material.DIAMOND_ORE, Enchantment.FORTUNE, 3));
        // Silk Touch, a bare hand and a chest each leave a single item.
        assertEquals(1, dropped(GREED, survival, Material.DIAMOND_ORE, Enchantment.SILK_TOUCH, 1));
        assertEquals(1, dropped(GREED, survival, Material.AIR, null, 0));
        assertEquals(1, dropped(GREED, survival, Material.CHEST, null, 0));
        // Creative mode drops nothing.
        assertEquals(0, dropped(GREED, GameMode.CREATIVE, Material.DIAMOND_ORE, null, 0));
    }

    @Test
    void greedKillsDropUpToTwoMoreOfEachPlainStackableItem() {
        Player greed = join("Greed", GREED);
        boolean bonus = false;
        // Thirty kills are needed because the bonus is random: flesh may reach 3 but never more,
        // and at least once goes above 1.
        for (int i = 0; i < 30; i++) {
            List<ItemStack> drops = kill(mob(1, 0), greed);
            assertTrue(drops.get(0).getAmount() <= 3);
            bonus |= drops.get(0).getAmount() > 1;
            // The full pearl stack, the unstackable saddle and the named bone always keep their
            // amounts.
            assertEquals(List.of(16, 1, 1), drops.subList(1, 4).stream().map(ItemStack::getAmount).toList());
        }
        assertTrue(bonus);

        Player looter = join("Looter", GREED);
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        sword.addUnsafeEnchantment(Enchantment.LOOTING, 2);
        looter.getInventory().setItemInMainHand(sword);
        for (int i = 0; i < 10; i++) {
            // No bonus when the tool has Looting, when the victim is a player, or when there is no
            // killer.
            assertEquals(1, kill(mob(1, 0), looter).get(0).getAmount());
            assertEquals(1, kill(join("Victim" + i, WRATH), greed).get(0).getAmount());
            assertEquals(1, kill(mob(1, 0), null).get(0).getAmount());
        }
    }

    @Test
    void gluttonyGainsHalfAgainLosesDoubleAndFeelsSickAtFoodEight() {
        Player glutton = join("Glutton", GLUTTONY);
        // A gain of 6 becomes 9, taking 10 to 19.
        assertEquals(19, food(glutton, 10, 16));
        assertEquals(8.0f, glutton.getSaturation());
        // A gain of 2 becomes 3, and 21 is held at the 20 cap.
        assertEquals(20, food(glutton, 18, 20));
        // A loss of 1 becomes 2, giving 9 and no Nausea yet.
        assertEquals(9, food(glutton, 11, 10));
        assertFalse(glutton.hasPotionEffect(PotionEffectType.NAUSEA));
        // Reaching 8 brings Nausea.
        assertEquals(8, food(glutton, 10, 9));
        assertTrue(glutton.hasPotionEffect(PotionEffectType.NAUSEA));
        // A doubled loss from 1 stops at 0.
        assertEquals(0, food(glutton, 1, 0));
        assertEquals(9, food(join("Wrath", WRATH), 10, 9));
    }

    @Test
    void prideCannotUseAShield() {
        Player pride = join("Pride", PRIDE);
        // Pride's right click with a shield is cancelled with a message, while Wrath's is not.
        assertTrue(fire(new PlayerInteractEvent(pride, Action.RIGHT_CLICK_AIR, new ItemStack(Material.SHIELD))).isCancelled());
        assertEquals("Your pride prevents you from hiding behind a shield!", last(pride.getMessages()));
        assertFalse(fire(new PlayerInteractEvent(join("Wrath", WRATH), Action.RIGHT_CLICK_AIR, new ItemStack(Material.SHIELD))).isCancelled());
    }

    @Test
    void lustLockOnCutsTheTargetsHealing() {
        Player lust = join("Lust", LUST);
        Player target = at(join("Target", WRATH), 0, 5, 0);
        Player bystander = at(join("Bystander", WRATH), 5, 0, 0);
        run(lust, "sin ult");
        // The locked target's healing is cut from 10 to 7, while the bystander heals the full 10.
        assertEquals(7.0, fire(new EntityRegainHealthEvent(target, 10)).getAmount(), 1e-9);
        assertEquals(10.0, fire(new EntityRegainHealthEvent(bystander, 10)).getAmount());
    }

    @Test
    void hibernationStopsHorizontalMovesAndTheArenaPushesDuellersBack() {
        Player sloth = join("Sloth", SLOTH);
        run(sloth, "sin active");
        Location from = sloth.getLocation();
        Location to = fire(new PlayerMoveEvent(sloth, from, new Location(from.getWorld(), 1, 63, 0.5, 90, 10))).getTo();
        // The horizontal part of the move is undone, keeping X and Z at 0, while the new height of
        // 63 and yaw of 90 are kept.
        assertEquals(List.of(0.0, 63.0, 0.0, 90f), List.of(to.getX(), to.getY(), to.getZ(), to.getYaw()));
        Location up = new Location(from.getWorld(), 0, 65, 0, 0, 0);
        // A purely vertical move keeps the very same destination object.
        assertSame(up, fire(new PlayerMoveEvent(sloth, from, up)).getTo());

        Player pride = at(join("Pride", PRIDE), 100, 0, 0);
        Player target = at(join("Target", WRATH), 100, 5, 0);
        run(pride, "sin ult");
        at(target, 100, 6, 0);
        // At offset 6 the target is still inside the arena, so no push is given.
        fire(new PlayerMoveEvent(target, target.getLocation(), target.getLocation()));
        assertEquals(0.0, target.getVelocity().length());
        at(target, 100, 7, 0);
        fire(new PlayerMoveEvent(target, target.getLocation(), target.getLocation()));
        // At offset 7 the target is pushed back 0.5 along Z and told why.
        assertEquals(-0.5, target.getVelocity().getZ(), 1e-9);
        assertEquals("You cannot leave the Pride Arena!", last(target.getMessages()));
    }

    @Test
    void thePassiveTimerSlowsSlothAndShowsEnvyTheSinInSight() {
        Player sloth = join("Sloth", SLOTH);
        Player envy = join("Envy", ENVY);
        Player seen = at(join("Seen", WRATH), 0, 10, 0);
        // Five ticks are enough for one run of the passive timer.
        server.tick(5);
        // Amplifier 0 is Slowness I.
        assertEquals(0, sloth.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals("Seen has the Sin of: Wrath", envy.getActionBar());
        plugin.getSinManager().setSin(seen.getUniqueId(), null);
        server.tick(5);
        // Once the seen player's sin is cleared, the action bar shows "None".
        assertEquals("Seen has the Sin of: None", envy.getActionBar());

        Player farEnvy = at(join("FarEnvy", ENVY), 100, 0, 0);
        at(join("TooFar", WRATH), 100, 20.5, 0);
        server.tick(5);
        // A sinner 20.5 away is out of range, so no action bar is ever set.
        assertNull(farEnvy.getActionBar());
    }

    @Test
    void disablingRestoresIdentitiesAndKnockbackAndSavesTheSins() {
        Player envy = join("Envy", ENVY);
        at(join("Target", WRATH), 0, 5, 0);
        Player pride = join("Pride", PRIDE);
        run(envy, "sin ult");
        run(pride, "sin active");
        File data = new File(plugin.getDataFolder(), "player_data.json");
        // The data file is deleted so that its reappearance shows that disabling wrote it.
        assertTrue(data.delete());
        server.disablePlugins();
        assertEquals("Envy", envy.getDisplayName());
        assertEquals("Envy", envy.getPlayerListName());
        assertNull(envy.getCustomName());
        // Pride's knockback resistance from the active, still running, is put back to 0.0 on
        // disable.
        assertEquals(0.0, pride.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getBaseValue());
        assertTrue(data.isFile());
    }
}
