package com.quatedex;

import static com.quatedex.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Start in an empty game folder, and stop; in a JVM of its own, as a stopped mod cannot start again. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerLifecycleTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void boot() throws Exception {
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
    void stopClosesTheModel() throws Exception {
        TinyGguf.write(dir.resolve("models/tiny.gguf"));
        run("model load tiny.gguf", "Model loaded");
        assertTrue(QuateDex.isModelLoaded());
        TestServer.server.stop();
        Thread.sleep(1000);
        assertFalse(QuateDex.isModelLoaded());
        assertTrue(run("llama ask hi").startsWith("❌ No model loaded!"));
    }
}
