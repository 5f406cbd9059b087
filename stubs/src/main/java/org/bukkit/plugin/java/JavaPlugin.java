// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, Command> commands;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server that loads the plugin, before onEnable. */
    public final void init(Server server, String name, File dataFolder, Map<String, Command> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        // Paper gives a logger that prefixes the plugin name.
        return Logger.getLogger(name);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Called by the server when it enables or disables the plugin. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A command this plugin declares in its plugin.yml. */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    /** Copies config.yml out of the plugin's jar into the data folder when it is not there yet. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, read on the first call. */
    public FileConfiguration getConfig() {
        if (config == null) {
            // Reads the file alone; Paper also takes the jar's config.yml as defaults.
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
