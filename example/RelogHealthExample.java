// Does the host's part: loads the mod through fabric.mod.json; a player leaves and rejoins across a server restart.
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.hp.relog_health_fix.Config;

public final class RelogHealthExample {
    public static void main(String[] args) {
        // Set before the mod loads, so an SLF4J simple logger created later logs at debug level to
        // standard output.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // Arguments are health, then max health, then an optional game directory that defaults to
        // run; fewer than two arguments throws ArrayIndexOutOfBoundsException.
        float health = Float.parseFloat(args[0]);
        float maxHealth = Float.parseFloat(args[1]);
        Path gameDir = Path.of(args.length > 2 ? args[2] : "run");
        // The game directory is set before the entrypoints run, so the mod's config is read from
        // and written under it.
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);

        GameProfile profile = new GameProfile(UUID.randomUUID(), "Steve");
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        // The first session joins and leaves at once so the logout hook can record the health, and
        // stop writes it under world/data.
        server.leave(server.join(new class_3222(profile, maxHealth, health)));
        server.stop();

        server = new MinecraftServer(gameDir.resolve("world"));
        // Rejoining caps health at 20, so with arguments 26 30 the first print shows 20.0.
        class_3222 player = new class_3222(profile, maxHealth, Math.min(health, 20.0F));
        server.join(player);
        System.out.println("Health on rejoin: " + player.method_6032());
        // The loop runs one tick more than the delay, which passes the restore tick, so the second
        // print shows 26.0 with those arguments.
        for (int tick = 0; tick <= Config.RESTORE_DELAY_TICKS; tick++) {
            server.tick();
        }
        System.out.println("Health after " + (Config.RESTORE_DELAY_TICKS + 1) + " ticks: " + player.method_6032());
        server.stop();
    }
}
