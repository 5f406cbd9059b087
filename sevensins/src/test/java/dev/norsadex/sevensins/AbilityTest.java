/*
 * Tests each sin's active and ultimate abilities on a test server. A player is joined with a sin,
 * and the ability is triggered by the /sin command or a hand-swap event. The tests then check the
 * resulting messages, potion effects, attributes, velocities and health, along with the plugin's
 * SinManager state. Server ticks are advanced to test durations and expiry. Where a test casts the
 * same ability again, it resets the caster's cooldowns through SinManager first.
 */
package dev.norsadex.sevensins;

import static dev.norsadex.sevensins.sin.SinType.ENVY;
import static dev.norsadex.sevensins.sin.SinType.GLUTTONY;
import static dev.norsadex.sevensins.sin.SinType.GREED;
import static dev.norsadex.sevensins.sin.SinType.LUST;
import static dev.norsadex.sevensins.sin.SinType.PRIDE;
import static dev.norsadex.sevensins.sin.SinType.SLOTH;
import static dev.norsadex.sevensins.sin.SinType.WRATH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import dev.norsadex.sevensins.sin.SinManager;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class AbilityTest extends ServerTest {
    /**
     * Fetches the plugin's SinManager on each call instead of caching it.
     */
    SinManager sins() {
        return plugin.getSinManager();
    }

    /**
     * Returns the value of the profile's first property. In the Envy disguise test that is the
     * single "textures" property set there. If the profile has no properties, iterator().next()
     * throws NoSuchElementException.
     */
    static String texture(Player player) {
        return player.getPlayerProfile().getProperties().iterator().next().getValue();
    }

    @Test
    void commandsAndTheFKeyTriggerAbilitiesOnlyForPlayersWithASin() {
        Player pride = join("Pride", PRIDE);
        run(pride, "sin active");
        assertEquals("You activated your Active ability: PRIDE!", last(pride.getMessages()));
        // Sneaking while swapping hands picks the Ultimate. The unsneaking Lust swap below picks
        // the Active.
        pride.setSneaking(true);
        assertTrue(fire(new PlayerSwapHandItemsEvent(pride)).isCancelled());
        assertTrue(told(pride.getMessages(), "You activated your Ultimate ability: PRIDE!"));
        Player lust = join("Lust", LUST);
        fire(new PlayerSwapHandItemsEvent(lust));
        assertTrue(told(lust.getMessages(), "You activated your Active ability: LUST!"));

        Player none = join("None", null);
        // For a player with no sin the swap event is left uncancelled, so ordinary hand swapping
        // still works.
        assertFalse(fire(new PlayerSwapHandItemsEvent(none)).isCancelled());
        run(none, "sin active");
        assertEquals("[SevenSins] You do not have a sin assigned.", last(none.getMessages()));
        run(server.getConsoleSender(), "sin ult");
        assertEquals("Only players can use this command.", last(server.getConsoleSender().getMessages()));
    }

    @Test
    void cooldownsComeFromTheConfigAndRunOut() throws Exception {
        // The plugin is disabled before config.yml is written, so start() reads the 100-second
        // active and 1-second ultimate cooldowns for Wrath.
        server.disablePlugins();
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), "cooldowns:\n  wrath:\n    active: 100\n    ult: 1\n");
        start();
        Player wrath = join("Wrath", WRATH);
        run(wrath, "sin active");
        run(wrath, "sin active");
        // Both 99 and 100 are accepted, so the check does not depend on how the remaining seconds
        // round after the few milliseconds between the two casts.
        assertTrue(last(wrath.getMessages()).matches("This ability is on cooldown for (99|100)s\\."));
        run(wrath, "sin ult");
        run(wrath, "sin ult");
        assertTrue(last(wrath.getMessages()).startsWith("This ability is on cooldown"));
        // The wait is in wall-clock time, not server ticks, and 1001 ms just passes the 1-second
        // ultimate cooldown.
        Thread.sleep(1001);
        run(wrath, "sin ult");
        // Two successes are expected: the first and third casts. The second cast was refused as on
        // cooldown.
        assertEquals(2, wrath.getMessages().stream().filter(m -> m.contains("Ultimate ability: WRATH")).count());
    }

    @Test
    void wrathRageGivesStrengthSpeedAndResistance() {
        Player wrath = join("Wrath", WRATH);
        run(wrath, "sin active");
        for (PotionEffectType type : List.of(PotionEffectType.STRENGTH, PotionEffectType.SPEED, PotionEffectType.RESISTANCE)) {
            // 200 ticks is 10 seconds at 20 ticks a second, the same for all three effects.
            assertEquals(200, wrath.getPotionEffect(type).getDuration());
        }
    }

    @Test
    void greedAppraisalRepairsTheHeldItemSometimesEnchantsItAndRefusesAnEmptyHand() {
        Player empty = join("Empty", GREED);
        run(empty, "sin active");
        assertEquals("Hold a tool, weapon, or armor piece to appraise it!", last(empty.getMessages()));
        int enchanted = 0;
        // Forty rounds are run because the enchant is random. Each round uses a new player, since
        // the same player's active would still be on cooldown.
        for (int i = 0; i < 40; i++) {
            Player greed = join("Greed" + i, GREED);
            ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
            Damageable meta = (Damageable) pick.getItemMeta();
            meta.setDamage(1000);
            pick.setItemMeta(meta);
            greed.getInventory().setItemInMainHand(pick);
            run(greed, "sin active");
            ItemStack held = greed.getInventory().getItemInMainHand();
            // The repair is a fixed 234 points, so 1000 damage becomes 766.
            assertEquals(1000 - 234, ((Damageable) held.getItemMeta()).getDamage());
            int levels = 0;
            for (Enchantment enchantment : Enchantment.values()) {
                levels += held.getEnchantmentLevel(enchantment);
            }
            // An "Appraisal Success!" message must match exactly one added enchantment level, and
            // no message must match none.
            assertEquals(told(greed.getMessages(), "Appraisal Success!") ? 1 : 0, levels);
            enchanted += levels;
        }
        // At least one of the 40 rounds must have enchanted the pickaxe.
        assertTrue(enchanted > 0);
    }

    @Test
    void prideUnshakableMaxesKnockbackResistanceFor100Ticks() {
        Player pride = join("Pride", PRIDE);
        run(pride, "sin active");
        assertEquals(1.0, pride.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getBaseValue());
        // 101 ticks is just past the 100-tick duration, after which the base value is back to 0.0.
        server.tick(101);
        assertEquals(0.0, pride.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getBaseValue());
        assertEquals("Knockback immunity expired.", last(pride.getMessages()));
    }

    @Test
    void envyMimicsTheActiveOfTheNearestSinnerWithin15Blocks() {
        Player envy = join("Envy", ENVY);
        // Both sinners are inside 15 blocks, and the nearer one at 10 is copied. The Strength
        // effect shows that Wrath's active ran for Envy.
        at(join("Near", WRATH), 10, 0, 0);
        at(join("Farther", PRIDE), 14, 0, 0);
        run(envy, "sin active");
        assertTrue(told(envy.getMessages(), "Mimicked active ability of Near (WRATH)!"));
        assertTrue(envy.hasPotionEffect(PotionEffectType.STRENGTH));

        Player alone = at(join("Alone", ENVY), 100, 0, 0);
        // 15.1 blocks is just outside the range, so nothing is mimicked.
        at(join("TooFar", WRATH), 115.1, 0, 0);
        run(alone, "sin active");
        assertEquals("No player nearby within 15 blocks to mimic.", last(alone.getMessages()));
        Player beside = at(join("Beside", ENVY), 200, 0, 0);
        // The only player near is one block away and has no sin, which gives its own message.
        at(join("Sinless", null), 201, 0, 0);
        run(beside, "sin active");
        assertEquals("Target player does not have a sin to mimic.", last(beside.getMessages()));
    }

    @Test
    void gluttonyStealsAPositiveEffectFromThePlayerInSight() {
        Player glutton = join("Glutton", GLUTTONY);
        // The target at offset (0, 5) is the one in the caster's sight, unlike the Behind player
        // at (0, -5) in the last test.
        Player target = at(join("Target", WRATH), 0, 5, 0);
        target.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1));
        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
        run(glutton, "sin active");
        // Speed moves over with its amplifier of 1 kept, while Poison is left where it is.
        assertEquals(1, glutton.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertFalse(target.hasPotionEffect(PotionEffectType.SPEED));
        assertFalse(glutton.hasPotionEffect(PotionEffectType.POISON));
        assertEquals("Glutton has stolen your SPEED effect!", last(target.getMessages()));
    }

    @Test
    void slothHibernationHeals6PercentASecondForFiveSeconds() {
        Player sloth = join("Sloth", SLOTH);
        sloth.setHealth(10);
        run(sloth, "sin active");
        assertTrue(sins().getActiveHibernation().contains(sloth.getUniqueId()));
        // 101 ticks is just past the 100-tick (five-second) hibernation.
        server.tick(101);
        // With the default 20 max health, 6% is 1.2 a second, and five seconds of that takes 10 up
        // to 16.
        assertEquals(16.0, sloth.getHealth(), 1e-9);
        assertFalse(sins().getActiveHibernation().contains(sloth.getUniqueId()));
        assertEquals("Hibernation complete!", last(sloth.getMessages()));
    }

    @Test
    void lustPullsThePlayersWithin12BlocksTowardTheCaster() {
        Player lust = join("Lust", LUST);
        Player near = at(join("Near", WRATH), 10, 0, 0);
        Player far = at(join("Far", WRATH), 12.5, 0, 0);
        run(lust, "sin active");
        // The X part is 1.2 times the X share of a direction of length √101 (10 across and 1 on
        // another axis), about -1.194. Y is a flat 0.4.
        assertEquals(-1.2 * 10 / Math.sqrt(101), near.getVelocity().getX(), 1e-9);
        assertEquals(0.4, near.getVelocity().getY(), 1e-9);
        assertEquals("You are being pulled in by Lust's allure!", last(near.getMessages()));
        // At 12.5 blocks the far player is outside the 12-block pull and does not move.
        assertEquals(0.0, far.getVelocity().length());
    }

    @Test
    void wrathBloodDashDamagesEachEntityPassedOnce() {
        Player wrath = join("Wrath", WRATH);
        LivingEntity passed = mob(1, 1);
        LivingEntity away = mob(0, 5);
        run(wrath, "sin ult");
        // The dash throws the caster 2.5 along Z with a 0.5 lift and no X motion.
        Vector velocity = wrath.getVelocity();
        assertEquals(0.0, velocity.getX(), 1e-9);
        assertEquals(0.5, velocity.getY(), 1e-9);
        assertEquals(2.5, velocity.getZ(), 1e-9);
        server.tick(20);
        // Going from 20 to 12 is a single 8-point hit; any further hits would have left it lower.
        // The mob at (0, 5) is off the path and keeps its full 20.
        assertEquals(12.0, passed.getHealth());
        assertEquals(20.0, away.getHealth());
    }

    @Test
    void greedWheelOfFortuneGivesOneOfEightEffectsAfterTenSpins() {
        Player greed = join("Greed", GREED);
        run(greed, "sin ult");
        // After 20 ticks no effect has landed yet. The single effect appears on the 21st tick.
        server.tick(20);
        assertTrue(greed.getActivePotionEffects().isEmpty());
        server.tick(1);
        assertEquals(1, greed.getActivePotionEffects().size());
        assertTrue(last(greed.getMessages()).startsWith("Wheel of Fortune: "));
    }

    @Test
    void prideDuelArenaHoldsBothPlayersFor300Ticks() {
        Player pride = join("Pride", PRIDE);
        Player target = at(join("Target", WRATH), 0, 5, 0);
        run(pride, "sin ult");
        // Active arenas are keyed by the caster's UUID, and each records the challenged target.
        SinManager.ArenaInfo arena = sins().getActiveArenas().get(pride.getUniqueId());
        assertEquals(target.getUniqueId(), arena.getTargetPlayer());
        assertEquals("Pride has challenged you to a duel!", last(target.getMessages()));
        // 301 ticks is just past the 300-tick arena lifetime.
        server.tick(301);
        assertTrue(sins().getActiveArenas().isEmpty());
        assertEquals("The Pride Arena has collapsed.", last(target.getMessages()));
    }

    @Test
    void envyDoppelgangerBorrowsTheTargetsIdentityFor3600Ticks() {
        Player envy = join("Envy", ENVY);
        Player target = at(join("Target", WRATH), 0, 5, 0);
        // Each player gets a distinct "textures" property, so the copied skin can be told apart
        // from the caster's own.
        for (Player player : List.of(envy, target)) {
            PlayerProfile profile = player.getPlayerProfile();
            profile.setProperty(new ProfileProperty("textures", player.getName() + "-skin"));
            player.setPlayerProfile(profile);
        }
        target.setDisplayName("Sir Target");
        run(envy, "sin ult");
        assertEquals("Sir Target", envy.getDisplayName());
        // The display name is copied as set ("Sir Target"), while the list name and custom name
        // use the target's plain name.
        assertEquals("Target", envy.getPlayerListName());
        assertEquals("Target", envy.getCustomName());
        assertEquals("Target-skin", texture(envy));
        // After 3599 ticks the disguise holds, and the 3600th tick undoes it.
        server.tick(3599);
        assertEquals("Target-skin", texture(envy));
        server.tick(1);
        assertEquals("Envy", envy.getDisplayName());
        assertEquals("Envy", envy.getPlayerListName());
        // Restoring clears the custom name back to null rather than setting it to the caster's
        // name.
        assertNull(envy.getCustomName());
        assertEquals("Envy-skin", texture(envy));
        // A recast once the cooldown is over, while still disguised, lasts its own 3600 ticks.
        sins().resetCooldowns(envy.getUniqueId());
        run(envy, "sin ult");
        // The second cast comes at tick 2400. The first cast's timer would end at 3600, which is
        // 1200 ticks into the second cast, yet the skin is still borrowed 3599 ticks after the
        // second cast.
        server.tick(2400);
        sins().resetCooldowns(envy.getUniqueId());
        run(envy, "sin ult");
        server.tick(3599);
        assertEquals("Target-skin", texture(envy));
        server.tick(1);
        assertEquals("Envy-skin", texture(envy));
    }

    @Test
    void gluttonySoulFeastHealsOnEachHitFor20Seconds() {
        Player glutton = join("Glutton", GLUTTONY);
        glutton.setHealth(10);
        LivingEntity victim = mob(1, 0);
        run(glutton, "sin ult");
        victim.damage(1, glutton);
        // A 1-point hit during Soul Feast heals the Glutton 0.4, from 10 to 10.4.
        assertEquals(10.4, glutton.getHealth(), 1e-9);
        // 401 ticks is just past 20 seconds, so the next hit heals nothing.
        server.tick(401);
        victim.damage(1, glutton);
        assertEquals(10.4, glutton.getHealth(), 1e-9);
        assertEquals("Soul Feast expired.", last(glutton.getMessages()));
    }

    @Test
    void slothRetributionReturnsHalfOfEachHitFor15Seconds() {
        Player sloth = join("Sloth", SLOTH);
        LivingEntity attacker = mob(1, 0);
        run(sloth, "sin ult");
        sloth.damage(10, attacker);
        // Half of 10 comes back, as a hit by the Sloth player, whose own weakness takes 20% off.
        assertEquals(16.0, attacker.getHealth(), 1e-9);
        // After 300 ticks (15 seconds) Retribution is over, so the 2-point hit is not returned.
        server.tick(300);
        sloth.damage(2, attacker);
        assertEquals(16.0, attacker.getHealth(), 1e-9);
        // The Sloth took the full 10 and then 2, going from 20 to 8.
        assertEquals(8.0, sloth.getHealth(), 1e-9);
        // Between two Sloth players in Retribution a hit comes back once, not back and forth.
        Player other = join("Other", SLOTH);
        sloth.setHealth(20);
        sins().resetCooldowns(sloth.getUniqueId());
        run(sloth, "sin ult");
        run(other, "sin ult");
        sloth.damage(10, other);
        // The Sloth takes 10 × 0.8 = 8, leaving 12. The other Sloth gets back half of that, 4 ×
        // 0.8 = 3.2, leaving 16.8, and nothing goes back a second time.
        assertEquals(12.0, sloth.getHealth(), 1e-9);
        assertEquals(16.8, other.getHealth(), 1e-9);
    }

    @Test
    void lustLockOnBuffsTheCasterAndMarksTheTargetFor15Seconds() {
        Player lust = join("Lust", LUST);
        Player target = at(join("Target", WRATH), 0, 5, 0);
        run(lust, "sin ult");
        // Both buffs last 300 ticks, the 15 seconds of the lock-on.
        assertEquals(300, lust.getPotionEffect(PotionEffectType.STRENGTH).getDuration());
        assertEquals(300, lust.getPotionEffect(PotionEffectType.SPEED).getDuration());
        // Lock-ons map the caster's UUID to the locked target's UUID.
        assertEquals(target.getUniqueId(), sins().getLustLockons().get(lust.getUniqueId()));
        server.tick(300);
        assertTrue(sins().getLustLockons().isEmpty());
        assertEquals("Lock-on expired.", last(target.getMessages()));
    }

    @Test
    void targetedUltimatesWithNobodyInSightSaySo() {
        // The only other player is at (0, -5), out of every caster's sight.
        at(join("Behind", WRATH), 0, -5, 0);
        for (var sin : List.of(PRIDE, ENVY, LUST)) {
            Player caster = join(sin.name(), sin);
            run(caster, "sin ult");
            assertTrue(last(caster.getMessages()).matches("No player in sight within 15 blocks to .*!"));
        }
        Player glutton = join("Glutton", GLUTTONY);
        run(glutton, "sin active");
        // Gluttony's active uses a 12-block range, unlike the 15 blocks of the three ultimates.
        assertEquals("No player in sight within 12 blocks to devour effects from.", last(glutton.getMessages()));
    }
}
