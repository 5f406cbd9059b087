// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.block;

public class BlockState {
}
