package dev.norsadex.sevensins;

import dev.norsadex.sevensins.sin.SinType;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts a stand-in server in a fresh folder with the plugin from the test classpath. */
abstract class ServerTest {
    /**
     * JUnit gives each test a new empty folder, so plugin data never carries over between tests.
     */
    @TempDir
    Path folder;
    Server server;
    SevenSinsPlugin plugin;

    @BeforeEach
    void start() throws IOException {
        // Constructing a Server also makes it Bukkit's running server, so static Bukkit calls
        // reach this one.
        server = new Server(folder.toFile());
        plugin = (SevenSinsPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    /** A player who joins and is given the sin (none when null). */
    Player join(String name, SinType sin) {
        Player player = server.join(name);
        if (sin != null) {
            // The sin is set after the join event has run, so it replaces any sin given during the
            // join.
            plugin.getSinManager().setSin(player.getUniqueId(), sin);
        }
        return player;
    }

    /** A player who joins as an op and is given the sin. */
    Player admin(SinType sin) {
        Player player = join("Admin", sin);
        player.setOp(true);
        return player;
    }

    LivingEntity mob(double x, double z) {
        return new LivingEntity("Zombie", UUID.randomUUID(), new Location(server.getWorld(), x, 64, z));
    }

    /** Puts the player at x, z on the ground, facing yaw. */
    Player at(Player player, double x, double z, float yaw) {
        player.teleport(new Location(server.getWorld(), x, 64, z, yaw, 0));
        return player;
    }

    void run(CommandSender sender, String commandLine) {
        server.dispatchCommand(sender, commandLine);
    }

    <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    static String last(List<String> messages) {
        // Throws on an empty list. Colour codes are stripped so tests compare plain text.
        return ChatColor.stripColor(messages.get(messages.size() - 1));
    }

    static boolean told(List<String> messages, String text) {
        return messages.stream().anyMatch(message -> ChatColor.stripColor(message).contains(text));
    }

    static long hearts(Player player) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.hasItemMeta() && item.getItemMeta().getDisplayName().contains("Sinner's Heart"))
                .mapToInt(ItemStack::getAmount).sum();
    }
}
