/*
 * Tests the /sin subcommands, tab completion, the Sinner's Heart item and saving and loading sins.
 * Commands are run as a plain player, an admin or the console. The tests then check the last
 * message, the SinManager's sin for a UUID and heart counts. The persistence tests disable the
 * plugin, write or read player_data.json in its data folder, then start it again.
 */
package dev.norsadex.sevensins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norsadex.sevensins.sin.SinType;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {
    @Test
    void infoNamesTheSinAndItsAbilitiesOnlyForPlayersWithOne() {
        Player wrath = join("Wrathful", SinType.WRATH);
        Player none = join("Nobody", null);
        run(wrath, "sin info");
        // The info output is the last six messages: the first names the sin and the last states
        // its weakness.
        List<String> lines = wrath.getMessages().subList(wrath.getMessages().size() - 6, wrath.getMessages().size());
        assertTrue(told(lines.subList(0, 1), "Your current Sin is Wrath."));
        assertEquals("- Weakness: Take 20% more damage from all sources.", last(lines));
        run(none, "sin info");
        // A player without a sin gets a different text from the ability commands, ending in "yet".
        assertEquals("[SevenSins] You do not have a sin assigned yet.", last(none.getMessages()));
        run(server.getConsoleSender(), "sin info");
        assertEquals("Only players can use this command.", last(server.getConsoleSender().getMessages()));
    }

    @Test
    void setNeedsAdminTwoArgumentsAKnownPlayerAndAKnownSin() {
        Player admin = admin(SinType.PRIDE);
        Player target = join("Target", SinType.WRATH);
        // Both the lowercase player name and the mixed-case sin name are matched, setting Target
        // to Gluttony.
        run(admin, "sin set target gLuTtOnY");
        assertEquals(SinType.GLUTTONY, plugin.getSinManager().getSin(target.getUniqueId()));
        assertTrue(told(target.getMessages(), "Your soul has been bound to the sin of Gluttony!"));
        assertTrue(told(admin.getMessages(), "Successfully set Target's sin to Gluttony"));

        // A non-admin is refused even when setting their own sin.
        run(target, "sin set Target wrath");
        assertEquals("You do not have permission to use this command.", last(target.getMessages()));
        run(admin, "sin set Target");
        assertEquals("Usage: /sin set <player> <sin>", last(admin.getMessages()));
        run(admin, "sin set Ghost wrath");
        assertEquals("Player not found.", last(admin.getMessages()));
        run(admin, "sin set Target vanity");
        assertTrue(last(admin.getMessages()).startsWith("Invalid sin."));
        // None of the refused or failed attempts above changed Target's sin.
        assertEquals(SinType.GLUTTONY, plugin.getSinManager().getSin(target.getUniqueId()));
    }

    @Test
    void rerollGivesAnAdminAnotherSinAndPointsOthersToTheHeart() {
        Player admin = admin(SinType.LUST);
        Player player = join("Player", SinType.LUST);
        // An admin's reroll always lands on a sin other than the current one.
        run(admin, "sin reroll");
        assertNotEquals(SinType.LUST, plugin.getSinManager().getSin(admin.getUniqueId()));
        run(player, "sin reroll");
        assertEquals("Use a Sinner's Heart to reroll your sin.", last(player.getMessages()));
        assertEquals(SinType.LUST, plugin.getSinManager().getSin(player.getUniqueId()));
    }

    @Test
    void giveAndGiveheartHandOutAHeart() {
        Player admin = admin(SinType.GREED);
        Player other = join("Other", SinType.GREED);
        run(admin, "sin give Other");
        // "give" with a name hands the heart to that player, while "giveheart" with no name gives
        // one to the sender.
        run(admin, "sin giveheart");
        assertEquals(1, hearts(other));
        assertEquals(1, hearts(admin));
        // The console must name a player, so it gets the usage line.
        run(server.getConsoleSender(), "sin give");
        assertEquals("Usage: /sin give <player>", last(server.getConsoleSender().getMessages()));
        // A non-admin's give adds no heart; Other still has the one from above.
        run(other, "sin give");
        assertEquals(1, hearts(other));
    }

    @Test
    void helpAndTabCompletionShowAdminWordsOnlyToAdmins() {
        Player admin = admin(SinType.ENVY);
        Player player = join("Player", SinType.ENVY);
        run(player, "sin");
        run(player, "sin nonsense");
        // Across the two calls, six lines mention a /sin command and none mentions the admin-only
        // set.
        assertEquals(6, player.getMessages().stream().filter(m -> m.contains("/sin ")).count());
        assertFalse(told(player.getMessages(), "/sin set"));
        run(admin, "sin");
        assertEquals("/sin give [player] - Give a Sinner's Heart to a player.", last(admin.getMessages()));

        Command sin = plugin.getCommand("sin");
        // An empty first word lists only the player words for a non-admin.
        assertEquals(List.of("info", "active", "ult"), sin.tabComplete(player, "sin", new String[] {""}));
        // The prefix "S" matches "set" regardless of case.
        assertEquals(List.of("set"), sin.tabComplete(admin, "sin", new String[] {"S"}));
        assertEquals(List.of("Player"), sin.tabComplete(admin, "sin", new String[] {"giveheart", "p"}));
        // Sins are offered in this order, GREED before GLUTTONY, for the prefix "g".
        assertEquals(List.of("GREED", "GLUTTONY"), sin.tabComplete(admin, "sin", new String[] {"set", "Player", "g"}));
        // Words after an unknown position or a subcommand without arguments complete to nothing.
        assertEquals(List.of(), sin.tabComplete(admin, "sin", new String[] {"info", "x"}));
    }

    @Test
    void rightClickingAHeartUsesOneAndRerollsTheSin() {
        Player player = join("Player", SinType.SLOTH);
        // Two hearts are added so that using one leaves a count of 1 to check.
        player.getInventory().addItem(SevenSinsPlugin.createSinnersHeart(), SevenSinsPlugin.createSinnersHeart());
        ItemStack hand = player.getInventory().getItemInMainHand();
        assertTrue(fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand)).isCancelled());
        assertEquals(1, hearts(player));
        assertNotEquals(SinType.SLOTH, plugin.getSinManager().getSin(player.getUniqueId()));

        SinType now = plugin.getSinManager().getSin(player.getUniqueId());
        ItemStack star = new ItemStack(Material.NETHER_STAR);
        // An ordinary nether star is not treated as a heart: the event goes through and the stack
        // stays at 1.
        assertFalse(fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, star)).isCancelled());
        assertEquals(1, star.getAmount());
        assertEquals(now, plugin.getSinManager().getSin(player.getUniqueId()));
        // A star renamed in an anvil is no heart, and a left click does not use a real one.
        ItemMeta meta = star.getItemMeta();
        meta.setDisplayName("Sinner's Heart");
        star.setItemMeta(meta);
        assertFalse(fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, star)).isCancelled());
        assertFalse(fire(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, hand)).isCancelled());
        assertEquals(1, star.getAmount());
        assertEquals(1, hearts(player));
        assertEquals(now, plugin.getSinManager().getSin(player.getUniqueId()));
    }

    @Test
    void sinsAreSavedAndComeBackAfterARestart() throws Exception {
        Player player = join("Player", SinType.PRIDE);
        server.tick(20);
        // By 20 ticks after joining, the saved file already holds the player's sin.
        assertTrue(Files.readString(new File(plugin.getDataFolder(), "player_data.json").toPath()).contains("PRIDE"));
        server.disablePlugins();

        start();
        // The rejoining player gets the saved sin back, and no heart is given, since a heart comes
        // only with a newly assigned sin.
        Player again = server.join("Player");
        server.tick(20);
        assertEquals(SinType.PRIDE, plugin.getSinManager().getSin(again.getUniqueId()));
        assertEquals(0, hearts(again));
    }

    @Test
    void badSavedEntriesAreSkippedWithAWarning() throws Exception {
        // The UUID is taken from a joined player before the plugin is disabled, giving the file
        // one valid entry.
        String good = server.join("Good").getUniqueId().toString();
        server.disablePlugins();
        // One entry is valid, one has a key that is not a UUID, and one names an unknown sin.
        Files.writeString(new File(plugin.getDataFolder(), "player_data.json").toPath(),
                "{\"" + good + "\": \"LUST\", \"not-a-uuid\": \"WRATH\", \"" + UUID.randomUUID() + "\": \"VANITY\"}");
        List<LogRecord> warnings = new ArrayList<>();
        // Captures every record published to the "SevenSins" logger while the plugin starts.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("SevenSins").addHandler(handler);
        try {
            start();
        } finally {
            Logger.getLogger("SevenSins").removeHandler(handler);
        }
        // Both bad entries produce an "Unknown sin" warning, while the good entry still loads as
        // LUST.
        assertEquals(2, warnings.stream().filter(r -> r.getMessage().startsWith("Unknown sin")).count());
        assertEquals(SinType.LUST, plugin.getSinManager().getSin(UUID.fromString(good)));
        // A file cut off in the middle of a save still lets the plugin start.
        server.disablePlugins();
        // The JSON is cut off inside a string value.
        Files.writeString(new File(plugin.getDataFolder(), "player_data.json").toPath(), "{\"" + good + "\": \"LU");
        start();
        assertTrue(plugin.isEnabled());
    }
}
