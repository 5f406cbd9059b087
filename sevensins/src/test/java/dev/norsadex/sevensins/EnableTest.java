/*
 * Tests enabling: the config file is written, the sin command is registered and the Sinner's Heart
 * recipe is added with its shape, ingredients and result. A second server whose config misspells
 * an ingredient must leave the plugin disabled with no recipe. A player joining without a sin gets
 * one, plus a heart, only on the 20th tick.
 */
package dev.norsadex.sevensins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.Test;

class EnableTest extends ServerTest {
    @Test
    void enablingWritesConfigRegistersSinAndTheHeartRecipe() {
        assertTrue(plugin.isEnabled());
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        // dispatchCommand returning true means "sin" is a registered command.
        assertTrue(server.dispatchCommand(server.getConsoleSender(), "sin"));
        ShapedRecipe recipe = server.getRecipe(new NamespacedKey(plugin, "sinners_heart"));
        // Gold sits in the corners, redstone on the edges and the nether star in the middle.
        assertArrayEquals(new String[] {"GRG", "RNR", "GRG"}, recipe.getShape());
        Map<Character, ItemStack> ingredients = recipe.getIngredientMap();
        assertEquals(Material.GOLD_INGOT, ingredients.get('G').getType());
        assertEquals(Material.REDSTONE, ingredients.get('R').getType());
        assertEquals(Material.NETHER_STAR, ingredients.get('N').getType());
        assertTrue(recipe.getResult().getItemMeta().getDisplayName().contains("Sinner's Heart"));
    }

    @Test
    void aMisspeltIngredientMakesEnablingFail() throws Exception {
        // A separate "other" root keeps the misspelt config away from the main server's data
        // folder.
        File config = new File(folder.toFile(), "other/plugins/SevenSins/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "recipe:\n  ingredients:\n    N: NETHER_STARR\n");
        // Three parents up from config.yml (SevenSins, plugins, other) is the new server's root.
        Server other = new Server(config.getParentFile().getParentFile().getParentFile());
        SevenSinsPlugin failed = (SevenSinsPlugin) other.loadPlugin(getClass().getClassLoader());
        assertFalse(failed.isEnabled());
        assertNull(other.getRecipe(new NamespacedKey(failed, "sinners_heart")));
    }

    @Test
    void aPlayerWithoutASinGetsOneAndAHeartTwentyTicksAfterJoining() {
        Player player = server.join("Alex");
        // After 19 ticks there is still no sin, and the 20th tick gives both the sin and exactly
        // one heart.
        server.tick(19);
        assertFalse(plugin.getSinManager().hasSin(player.getUniqueId()));
        server.tick(1);
        assertNotNull(plugin.getSinManager().getSin(player.getUniqueId()));
        assertEquals(1, hearts(player));
    }
}
