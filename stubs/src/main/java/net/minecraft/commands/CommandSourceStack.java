/* Stand-in for Minecraft's CommandSourceStack: whoever ran a command, and the server it ran on. */
package net.minecraft.commands;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Consumer<Component> output;

    /** {@code output} receives each system message sent to this source. */
    public CommandSourceStack(MinecraftServer server, Consumer<Component> output) {
        this.server = server;
        this.output = output;
    }

    /** Sends a system message to whoever ran the command. */
    public void m_243053_(Component message) {
        output.accept(message);
    }

    /** The server. */
    public MinecraftServer m_81377_() {
        return server;
    }
}
