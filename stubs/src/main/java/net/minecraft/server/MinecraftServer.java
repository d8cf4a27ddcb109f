/*
 * Stand-in for the game's dedicated server: no world, no players, no network. It loads the mod jar
 * as Forge does, in the working folder as game folder, then runs the lines typed on its console as
 * commands, as the console, until "stop" or the end of input.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

public class MinecraftServer {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private boolean running = true;

    /** Loads the mod (a jar or a class folder) with {@code gameDir} as game folder, registers the commands and starts. */
    public static MinecraftServer start(Path gameDir, Path mod) throws Exception {
        FMLPaths.GAMEDIR.set(gameDir);
        ModLoader.load(mod);
        MinecraftServer server = new MinecraftServer();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.commands));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        return server;
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    /** Hands a task to the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks handed to the server thread until {@code done} holds or the time is up; returns whether it holds. */
    public boolean runTasksUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            Runnable task = tasks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (task == null) {
                return false;
            }
            task.run();
        }
        return true;
    }

    /** Runs a typed line as a command, or, when it ends in a Tab, sends the completions of what precedes the Tab. */
    public void runLine(String line, CommandSourceStack source) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            if (input.endsWith("\t")) {
                for (String completion : commands.getCompletionSuggestions(input.substring(0, input.length() - 1), source).getList()) {
                    source.m_243053_(Component.m_237113_(completion));
                }
            } else if (!input.isBlank()) {
                commands.execute(input, source);
            }
        } catch (Exception e) {
            source.m_243053_(Component.m_237113_(e.getMessage()).m_130940_(ChatFormatting.RED));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server.jar <mod jar>   (run in the game folder)");
            System.exit(2);
        }
        MinecraftServer server = start(Path.of(""), Path.of(args[0]));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        CommandSourceStack console = new CommandSourceStack(server, message -> out.println(message.getString()));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && !line.strip().matches("/?stop"); ) {
                    String typed = line;
                    server.execute(() -> server.runLine(typed, console));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.execute(() -> server.running = false);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.tasks.take().run();
        }
        server.stop();
        System.exit(0);
    }
}
