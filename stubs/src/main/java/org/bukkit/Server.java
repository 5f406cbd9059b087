// Part of the stand-in for the Paper API and server (see README.md): not the real API.
// The host: it loads plugins, lets players join and quit, runs ticks, events and commands.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final World world = new World("world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    /** A server whose plugins keep their data under folder/plugins; it becomes the running server. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** Starts a server with the given plugin jars and plays a short session for one player. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server(new File("target/run"));
        for (String jar : args) {
            server.loadPlugin(new File(jar));
        }
        Player player = server.join("Steve");
        server.tick(40);
        server.dispatchCommand(player, "sin info");
        server.getPluginManager().callEvent(new PlayerSwapHandItemsEvent(player));
        server.tick(5);
        server.disablePlugins();
    }

    /** Loads and enables the plugin in a jar, as a server loads its plugins folder. */
    public JavaPlugin loadPlugin(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return loadPlugin(loader, loader.findResource("plugin.yml"));
    }

    /** Loads and enables the plugin whose plugin.yml the class loader holds. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        return loadPlugin(loader, loader.getResource("plugin.yml"));
    }

    private JavaPlugin loadPlugin(ClassLoader loader, URL description) throws IOException {
        Map<String, Object> yaml;
        try (InputStream in = description.openStream()) {
            yaml = new Yaml().load(in);
        }
        String name = (String) yaml.get("name");
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) yaml.get("main"), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the main class of " + name, e);
        }
        Map<String, Command> own = new HashMap<>();
        Map<?, ?> declared = (Map<?, ?>) yaml.getOrDefault("commands", Map.of());
        declared.forEach((label, options) -> {
            Map<?, ?> map = options instanceof Map<?, ?> m ? m : Map.of();
            // Only the usage entry of each declared command is read here, so aliases and a
            // permission given in plugin.yml are ignored, while Bukkit also registers the aliases
            // and checks the permission before running the executor.
            Command command = new Command((String) label, (String) map.get("usage"));
            own.put(command.getName(), command);
            commands.put(command.getName(), command);
        });
        plugin.init(this, name, new File(folder, "plugins/" + name), own);
        pluginManager.addPlugin(plugin);
        try {
            plugin.onEnable();
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            Logger.getLogger(name).log(Level.SEVERE, "Error occurred while enabling " + name, e);
        }
        return plugin;
    }

    /** Disables every enabled plugin. */
    public void disablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) {
                javaPlugin.onDisable();
                javaPlugin.setEnabled(false);
            }
        }
    }

    /** A player joins by name with the offline-mode UUID, at the world's spawn. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, id, world.getSpawnLocation());
        players.put(id, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * No PlayerQuitEvent is fired in this stub, unlike a real server, which calls it when a player
     * leaves.
     */
    public void quit(Player player) {
        players.remove(player.getUniqueId());
        player.remove();
    }

    /** Advances the given number of ticks: scheduled tasks run and potion effects run down. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            for (Entity entity : new ArrayList<>(world.getEntities())) {
                if (entity instanceof LivingEntity living) {
                    living.tickEffects();
                }
            }
        }
    }

    /** Runs a command line such as "sin info" (without the slash) as the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public World getWorld() {
        return world;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /**
     * Only a case-insensitive exact name matches in this stub, while Bukkit's getPlayer(String)
     * also returns an online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean addRecipe(ShapedRecipe recipe) {
        recipes.put(recipe.getKey(), recipe);
        return true;
    }

    public ShapedRecipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }
}
