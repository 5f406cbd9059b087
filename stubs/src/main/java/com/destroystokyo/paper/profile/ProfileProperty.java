// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package com.destroystokyo.paper.profile;

public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
