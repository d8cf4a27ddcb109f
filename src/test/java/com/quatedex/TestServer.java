package com.quatedex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Boots the mod as the stand-in server does, once per JVM, and runs typed lines as a recording source. */
final class TestServer {
    static MinecraftServer server;
    static Path gameDir;

    static void boot(Path dir, String config) throws Exception {
        gameDir = dir;
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/quatedex-common.toml"), config);
        server = MinecraftServer.start(dir, Path.of("target/classes"));
    }

    /** Runs the line and returns the messages sent back for it, then and by later tasks. */
    static List<Component> send(String line) {
        List<Component> sent = new ArrayList<>();
        server.runLine(line, new CommandSourceStack(server, sent::add));
        return sent;
    }

    static String run(String line) {
        return text(send(line));
    }

    /** Runs the line, then the server's tasks until a reply contains {@code awaited}. */
    static String run(String line, String awaited) throws InterruptedException {
        List<Component> sent = send(line);
        server.runTasksUntil(() -> text(sent).contains(awaited), 60_000);
        return text(sent);
    }

    static String text(List<Component> sent) {
        return sent.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }
}
