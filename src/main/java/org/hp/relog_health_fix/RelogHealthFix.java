/*
 * Carries a player's health across a reconnect. On disconnect the current health is written into
 * saved state stored on the server. On join, a restore of that value is queued to run a configured
 * number of ticks later, and an end-of-tick handler applies restores that are due. The three
 * handlers share the in-memory pending map and the saved state fetched through getState, which
 * keeps a value until its restore either runs or is skipped. Config.load() runs before the
 * handlers are registered, so the delay is set before any join is handled.
 */
package org.hp.relog_health_fix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RelogHealthFix implements ModInitializer {
    public static final String MOD_ID = "relog_health_fix";

    private static final Logger LOGGER = LoggerFactory.getLogger(RelogHealthFix.class);
    /**
     * Keyed by player UUID, so a second join before the first restore runs replaces the earlier
     * entry. The map lives only in memory and is never written to the saved state.
     */
    private static final Map<UUID, PendingRestore> PENDING_RESTORES = new HashMap<>();

    @Override
    public void onInitialize() {
        Config.load();

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.field_14140;
            UUID playerId = player.method_5667();
            RelogHealthState state = getState(server);

            // Leaving before the restore ran: keep the previously saved health instead of the current one.
            if (PENDING_RESTORES.remove(playerId) != null) {
                LOGGER.debug("Kept pending health restore for {}", player.method_7334().getName());
                return;
            }

            // Only a finite positive value is saved. A zero, negative or NaN reading deletes any
            // older entry, so that stale value cannot be restored on the next join.
            float health = player.method_6032();
            if (Float.isFinite(health) && health > 0.0F) {
                state.setSavedHealth(playerId, health);
                LOGGER.debug("Stored logout health for {}: {}", player.method_7334().getName(), health);
            } else {
                state.removeSavedHealth(playerId);
                LOGGER.debug("Skipped storing non-positive health for {}", player.method_7334().getName());
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            UUID playerId = player.method_5667();
            RelogHealthState state = getState(server);
            Float savedHealth = state.getSavedHealth(playerId);

            if (savedHealth == null) {
                return;
            }

            if (!Float.isFinite(savedHealth) || savedHealth <= 0.0F) {
                state.removeSavedHealth(playerId);
                LOGGER.warn("Removed invalid saved health for {}", player.method_7334().getName());
                return;
            }

            // The tick count is widened to long before the delay is added. At tick 1000 with the
            // default of 60, the restore becomes due at tick 1060.
            long executeAt = (long) server.method_3780() + Config.RESTORE_DELAY_TICKS;
            PENDING_RESTORES.put(playerId, new PendingRestore(server, player, savedHealth, executeAt));
            LOGGER.debug("Scheduled health restore for {} in {} ticks", player.method_7334().getName(), Config.RESTORE_DELAY_TICKS);
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING_RESTORES.isEmpty()) {
                return;
            }

            long currentTick = server.method_3780();
            RelogHealthState state = getState(server);
            Iterator<Map.Entry<UUID, PendingRestore>> iterator = PENDING_RESTORES.entrySet().iterator();
            while (iterator.hasNext()) {
                PendingRestore pendingRestore = iterator.next().getValue();
                // Entries queued by a different server instance are skipped. An entry becomes due
                // once the current tick reaches executeAt, so a delay of 0 makes it due at the
                // first end-of-tick check after the join.
                if (pendingRestore.server() != server || pendingRestore.executeAt() > currentTick) {
                    continue;
                }

                // The entry is removed through the iterator before anything is applied. This
                // avoids changing the map while iterating it and means the entry is never retried.
                iterator.remove();
                class_3222 player = pendingRestore.player();
                UUID playerId = player.method_5667();

                // The saved value is also dropped on this path, so it cannot be queued again
                // unless a later disconnect stores a new one.
                if (player.method_31481() || !player.method_5805()) {
                    state.removeSavedHealth(playerId);
                    LOGGER.debug("Skipped health restore for removed or dead player {}", player.method_7334().getName());
                    continue;
                }

                player.method_6033(pendingRestore.health());
                float appliedHealth = player.method_6032();
                state.removeSavedHealth(playerId);

                // Float.compare flags a read-back that differs from the requested value, for
                // example 20.0 requested and less read back. The saved entry has already been
                // removed, so such a restore is only logged and never retried.
                if (Float.compare(appliedHealth, pendingRestore.health()) != 0) {
                    LOGGER.warn("Health restore was clamped for {}: requested {}, applied {}, max {}",
                            player.method_7334().getName(), pendingRestore.health(), appliedHealth, player.method_6063());
                    continue;
                }

                LOGGER.info("Restored health for {}: {}", player.method_7334().getName(), appliedHealth);
            }
        });
    }

    /**
     * Every handler looks up the state under STATE_ID, supplying fromNbt and the constructor, so
     * all three work on the same state object for a given server.
     */
    static RelogHealthState getState(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                RelogHealthState::fromNbt,
                RelogHealthState::new,
                RelogHealthState.STATE_ID
        );
    }

    private record PendingRestore(MinecraftServer server, class_3222 player, float health, long executeAt) {
    }
}
