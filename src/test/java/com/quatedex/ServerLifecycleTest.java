/*
 * Runs in a fixed order against one server booted with a config that names a model file that does
 * not exist. The first step checks what a first start creates and that nothing gets loaded. The
 * second loads a model twice, stops the server and checks that no model stays loaded and both were
 * unloaded. Then it posts a new ServerStartingEvent to show the mod can load and generate again.
 * Log lines are read from server.log, where slf4j's simple logger is pointed before boot.
 */
package com.quatedex;

import static com.quatedex.TestServer.run;
import static com.quatedex.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Start in an empty game folder, stop, and start again; in a JVM of its own, as the mod loads once a JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerLifecycleTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void boot() throws Exception {
        // Must be set before the first logger is created, as the simple logger reads its
        // properties once when it initialises.
        System.setProperty("org.slf4j.simpleLogger.logFile", dir.resolve("server.log").toString());
        TestServer.boot(dir, "modelPath = \"missing.gguf\"\n");
    }

    @Test
    @Order(1)
    void startMakesModelsFolderAndLoadsTheBindingButNoMissingModel() throws Exception {
        assertTrue(Files.isDirectory(dir.resolve("models")));
        assertTrue(Files.readString(dir.resolve("server.log")).contains("llama.cpp native binding loaded successfully!"));
        assertFalse(QuateDex.isModelLoaded());
        String out = run("model");
        assertTrue(out.contains("  No .gguf files found!\n  Place GGUF model files in:\n  " + dir.resolve("models")), out);
    }

    @Test
    @Order(2)
    void stopClosesEveryLoadedModelAndTheNextStartGeneratesAgain() throws Exception {
        TinyGguf.write(dir.resolve("models/tiny.gguf"));
        // The first load is not awaited, so the second may start while it still runs; both replies
        // are awaited below.
        List<Component> first = send("model load tiny.gguf");
        run("model load tiny.gguf", "Model loaded");
        TestServer.server.runTasksUntil(() -> TestServer.text(first).contains("Model loaded"), 60_000);
        assertTrue(QuateDex.isModelLoaded());
        TestServer.server.stop();
        // Gives the stop time to finish before the checks that follow.
        Thread.sleep(1000);
        assertFalse(QuateDex.isModelLoaded());
        assertTrue(run("llama ask hi").startsWith("❌ No model loaded!"));
        // The second load closed the first model, the stop the second.
        assertEquals(2, Files.readString(dir.resolve("server.log")).split("Model unloaded\\.", -1).length - 1);

        // A game session opens another world.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        run("model load tiny.gguf", "Model loaded");
        assertTrue(run("llama ask hi", "Llama: ").contains("🦙 Llama: "));
    }
}
