// Part of the stand-in for the Paper API and server (see README.md): not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private double health = 20;
    private Player killer;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);

    public LivingEntity(String name, UUID uniqueId, Location location) {
        super(name, uniqueId, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", was " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        // Fixed at 20 here, where Bukkit reads the max-health attribute instead.
        return 20;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    /** An attack by the source: fires the damage event and, unless it is cancelled, takes its damage. */
    public void damage(double amount, Entity source) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this, DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Health reaching 0 fires no death event and leaves the entity in its world, unlike the
        // server.
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0 && source instanceof Player player) {
            killer = player;
        }
    }

    public Player getKiller() {
        return killer;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute gets a fresh instance here, where Bukkit gives null for one the entity
        // lacks.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance());
    }

    /** One effect per type: a new one replaces the old. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /** Called by the server once a tick: effects run down and end. */
    public void tickEffects() {
        effects.replaceAll((type, effect) -> effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }
}
