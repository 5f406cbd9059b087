// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit;

public final class Color {
    public static final Color RED = fromRGB(255, 0, 0);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int red, int green, int blue) {
        // No range check, unlike Bukkit, which rejects parts outside 0 to 255.
        return new Color((red << 16) | (green << 8) | blue);
    }
}
