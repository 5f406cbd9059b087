// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
