// Stand-in for Minecraft's server player: a profile, health kept within 0..max, and a removed flag.
package net.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_3222 {
    private final GameProfile profile;
    private final float maxHealth;
    private float health;
    private boolean removed;

    /**
     * Max health is given directly here; Minecraft's server player is built from the server, world
     * and profile.
     */
    public class_3222(GameProfile profile, float maxHealth, float health) {
        this.profile = profile;
        this.maxHealth = maxHealth;
        method_6033(health);
    }

    public UUID method_5667() {
        return profile.getId();
    }

    public GameProfile method_7334() {
        return profile;
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public float method_6063() {
        return maxHealth;
    }

    public boolean method_31481() {
        return removed;
    }

    public boolean method_5805() {
        return !removed && health > 0.0F;
    }

    public void remove() {
        removed = true;
    }
}
