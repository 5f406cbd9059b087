// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashSet;
import java.util.Set;

/** A player's profile properties (such as the skin texture). */
public class PlayerProfile implements Cloneable {
    private Set<ProfileProperty> properties = new LinkedHashSet<>();

    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    /** Replaces any property of the same name. */
    public void setProperty(ProfileProperty property) {
        properties.removeIf(old -> old.getName().equals(property.getName()));
        properties.add(property);
    }

    public void clearProperties() {
        properties.clear();
    }

    @Override
    public PlayerProfile clone() {
        PlayerProfile copy = new PlayerProfile();
        copy.properties = new LinkedHashSet<>(properties);
        return copy;
    }
}
