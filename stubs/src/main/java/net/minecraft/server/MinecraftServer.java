// Stand-in for Minecraft's server: counts ticks, lets players join and leave, and saves its saved data on stop.
package net.minecraft.server;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

public class MinecraftServer {
    private final class_3218 overworld;
    private int ticks;

    public MinecraftServer(Path worldDir) {
        overworld = new class_3218(new class_26(worldDir.resolve("data")));
    }

    public int method_3780() {
        return ticks;
    }

    public class_3218 method_30002() {
        return overworld;
    }

    /**
     * Only counts and fires the end-tick event; Minecraft's tick also runs the worlds.
     */
    public void tick() {
        ticks++;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public class_3244 join(class_3222 player) {
        class_3244 handler = new class_3244(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, new PacketSender() { }, this);
        return handler;
    }

    public void leave(class_3244 handler) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        handler.field_14140.remove();
    }

    /**
     * Writes only saved data; Minecraft also saves chunks and players.
     */
    public void stop() {
        overworld.method_17983().save();
    }
}
