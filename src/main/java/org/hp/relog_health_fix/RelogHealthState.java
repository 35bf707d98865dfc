/*
 * Keeps saved health per player UUID as a persistent state object. It is serialised as a compound
 * under 'players', whose keys are UUID strings and whose values each hold one float under
 * SAVED_HEALTH_KEY. fromNbt rebuilds the map from that layout and method_75 writes it back. Each
 * mutator that changes the map calls method_80.
 */
package org.hp.relog_health_fix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;

public final class RelogHealthState extends class_18 {
    public static final String STATE_ID = RelogHealthFix.MOD_ID;
    public static final String SAVED_HEALTH_KEY = STATE_ID + "_saved_health";

    private static final String PLAYERS_KEY = "players";

    private final Map<UUID, Float> savedHealth = new HashMap<>();

    public static RelogHealthState fromNbt(class_2487 nbt) {
        RelogHealthState state = new RelogHealthState();
        class_2487 playersNbt = nbt.method_10562(PLAYERS_KEY);

        // A key that is not a valid UUID is skipped, and an entry without the health key is
        // ignored, so a partly malformed compound still loads its remaining players.
        for (String uuidText : playersNbt.method_10541()) {
            try {
                UUID playerId = UUID.fromString(uuidText);
                class_2487 playerNbt = playersNbt.method_10562(uuidText);
                if (playerNbt.method_10545(SAVED_HEALTH_KEY)) {
                    state.savedHealth.put(playerId, playerNbt.method_10583(SAVED_HEALTH_KEY));
                }
            } catch (IllegalArgumentException exception) {
                state.method_80();
            }
        }

        return state;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2487 playersNbt = new class_2487();

        // The whole map is rewritten on every call, so a UUID removed from the map disappears from
        // the next write.
        for (Map.Entry<UUID, Float> entry : savedHealth.entrySet()) {
            class_2487 playerNbt = new class_2487();
            playerNbt.method_10548(SAVED_HEALTH_KEY, entry.getValue());
            playersNbt.method_10566(entry.getKey().toString(), playerNbt);
        }

        nbt.method_10566(PLAYERS_KEY, playersNbt);
        return nbt;
    }

    public Float getSavedHealth(UUID playerId) {
        return savedHealth.get(playerId);
    }

    public void setSavedHealth(UUID playerId, float health) {
        savedHealth.put(playerId, health);
        method_80();
    }

    public void removeSavedHealth(UUID playerId) {
        // method_80 runs only when an entry was actually removed. Removing an absent UUID changes
        // nothing.
        if (savedHealth.remove(playerId) != null) {
            method_80();
        }
    }
}
