/*
 * Drives the mod through the stub server: startMod points the loader at one shared temporary game
 * directory and runs each main entrypoint, so Config and the event listeners exist before any
 * test. Each test gets a fresh world directory, and players join and leave through
 * MinecraftServer, which fires the connection events. Ticking fires the end-tick event that
 * restores saved health once Config.RESTORE_DELAY_TICKS ticks have passed. Saved values are read
 * back through RelogHealthFix.getState, and one test checks the data file on disk directly.
 */
package org.hp.relog_health_fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class RelogHealthFixTest {
    @TempDir
    static Path gameDir;
    @TempDir
    Path world;

    @BeforeAll
    static void startMod() {
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
    }

    @Test
    void loadWritesDefaultConfigThenReadsTheDelay() throws IOException {
        // The game directory started empty, so the default file written by the first load holds
        // only this line.
        assertEquals("restoreDelayTicks=60", Files.readString(configFile()).trim());
        assertEquals(60, Config.RESTORE_DELAY_TICKS);
        assertEquals(0, delayFor("restoreDelayTicks=0"));
        // Spaces around the value are trimmed before it is parsed.
        assertEquals(5, delayFor("restoreDelayTicks= 5 "));
    }

    @Test
    void invalidDelayFallsBackToDefault() throws IOException {
        // A negative number, a non-number and a missing key each leave the default of 60.
        assertEquals(60, delayFor("restoreDelayTicks=-1"));
        assertEquals(60, delayFor("restoreDelayTicks=abc"));
        assertEquals(60, delayFor("other=5"));
        Files.delete(configFile());
        // A directory in place of the file makes reading fail, and the default still applies; null
        // skips the write.
        Files.createDirectory(configFile());
        assertEquals(60, delayFor(null));
        // Config is static and shared by all tests, so removing the directory and loading again
        // rewrites the default file and puts the delay back to 60.
        Files.delete(configFile());
        Config.load();
    }

    @Test
    void logoutStoresOnlyPositiveHealth() {
        MinecraftServer server = new MinecraftServer(world);
        class_3222 player = player(UUID.randomUUID(), 30.0F, 26.0F);
        server.leave(server.join(player));
        // The 26 health the player had at logout is stored under the player's UUID.
        assertEquals(26.0F, RelogHealthFix.getState(server).getSavedHealth(player.method_5667()));

        class_3222 dead = player(UUID.randomUUID(), 20.0F, 20.0F);
        class_3244 handler = server.join(dead);
        // A value stored earlier is set first, so the null below shows that a dead player's logout
        // removes the entry rather than leaving 7 or storing 0.
        RelogHealthFix.getState(server).setSavedHealth(dead.method_5667(), 7.0F);
        dead.method_6033(0.0F);
        server.leave(handler);
        assertNull(RelogHealthFix.getState(server).getSavedHealth(dead.method_5667()));
    }

    @Test
    void healthIsRestoredAfterRestartAtTheDelay() {
        UUID id = UUID.randomUUID();
        MinecraftServer server = new MinecraftServer(world);
        server.leave(server.join(player(id, 30.0F, 26.0F)));
        server.stop();
        server = new MinecraftServer(world);
        // Saved data survives only through stop and a new server reading world/data; the player
        // rejoins at 20 with a maximum of 30.
        class_3222 player = player(id, 30.0F, 20.0F);
        server.join(player);
        // With a delay of 60, after 59 ticks the player still has 20, and the 60th tick restores
        // 26 and removes the entry.
        tick(server, Config.RESTORE_DELAY_TICKS - 1);
        assertEquals(20.0F, player.method_6032());
        tick(server, 1);
        assertEquals(26.0F, player.method_6032());
        assertNull(RelogHealthFix.getState(server).getSavedHealth(id));
    }

    @Test
    void leavingBeforeRestoreKeepsEarlierValue() {
        MinecraftServer server = new MinecraftServer(world);
        class_3244 handler = rejoin(server, 30.0F);
        // Leaving before any tick keeps the stored 26 instead of the 20 the rejoined player had.
        server.leave(handler);
        assertEquals(26.0F, RelogHealthFix.getState(server).getSavedHealth(handler.field_14140.method_5667()));
    }

    @Test
    void skippedOrClampedRestoreDropsValue() {
        MinecraftServer server = new MinecraftServer(world);
        class_3222 dead = rejoin(server, 30.0F).field_14140;
        // The first player is at 0 when the restore is due and the second has a maximum of 20,
        // below the stored 26; neither gains health, and both entries are removed.
        dead.method_6033(0.0F);
        class_3222 clamped = rejoin(server, 20.0F).field_14140;
        tick(server, Config.RESTORE_DELAY_TICKS);
        assertEquals(0.0F, dead.method_6032());
        assertEquals(20.0F, clamped.method_6032());
        assertNull(RelogHealthFix.getState(server).getSavedHealth(dead.method_5667()));
        assertNull(RelogHealthFix.getState(server).getSavedHealth(clamped.method_5667()));
    }

    @Test
    void restoreWaitsForItsOwnServer() {
        MinecraftServer server = new MinecraftServer(world);
        class_3222 player = rejoin(server, 30.0F).field_14140;
        // The second server has its own tick count and world, and its ticks leave this player at
        // 20.
        tick(new MinecraftServer(world.resolve("other")), Config.RESTORE_DELAY_TICKS);
        assertEquals(20.0F, player.method_6032());
        tick(server, Config.RESTORE_DELAY_TICKS);
        assertEquals(26.0F, player.method_6032());
    }

    @Test
    void fromNbtDropsBadKeysAndEntriesWithoutHealth() {
        UUID kept = UUID.randomUUID();
        class_2487 players = new class_2487();
        players.method_10566("not-a-uuid", entry(5.0F));
        players.method_10566(UUID.randomUUID().toString(), new class_2487());
        players.method_10566(kept.toString(), entry(7.0F));
        class_2487 nbt = new class_2487();
        nbt.method_10566("players", players);
        // The file holds three entries: a key that is not a UUID, an entry without saved health,
        // and a valid one.
        Path file = world.resolve("data/" + RelogHealthState.STATE_ID + ".dat");
        nbt.write(file);

        MinecraftServer server = new MinecraftServer(world);
        RelogHealthFix.getState(server);
        // The stub writes the state on stop only if it was marked dirty, so the reread file shows
        // the two bad entries were dropped and the change was saved.
        server.stop();
        assertEquals(Set.of(kept.toString()), class_2487.read(file).method_10562("players").method_10541());
    }

    /**
     * Same place as the loader stub's config directory, named after the mod id.
     */
    private static Path configFile() {
        return gameDir.resolve("config").resolve(RelogHealthFix.MOD_ID + ".properties");
    }

    private static int delayFor(String text) throws IOException {
        if (text != null) {
            Files.writeString(configFile(), text);
        }
        // The delay is set to 1 first, so a returned 0, 5 or 60 can only have come from load.
        Config.RESTORE_DELAY_TICKS = 1;
        Config.load();
        return Config.RESTORE_DELAY_TICKS;
    }

    private static class_3222 player(UUID id, float maxHealth, float health) {
        return new class_3222(new GameProfile(id, "Steve"), maxHealth, health);
    }

    /**
     * Uses a new UUID: the first session leaves at 26 of 30 to store 26, then the player rejoins
     * at 20 with the given maximum, before any tick.
     */
    private static class_3244 rejoin(MinecraftServer server, float maxHealth) {
        UUID id = UUID.randomUUID();
        server.leave(server.join(player(id, 30.0F, 26.0F)));
        return server.join(player(id, maxHealth, 20.0F));
    }

    private static void tick(MinecraftServer server, int times) {
        // A count of zero or less runs no tick.
        for (int tick = 0; tick < times; tick++) {
            server.tick();
        }
    }

    private static class_2487 entry(float health) {
        class_2487 entry = new class_2487();
        entry.method_10548(RelogHealthState.SAVED_HEALTH_KEY, health);
        return entry;
    }
}
