/*
 * Boots one shared test server over a models folder and a config that names tiny.gguf, then drives
 * the model and llama commands and checks the replies, click events, QuateDex's model state and
 * the config file on disk. The folder holds a generated tiny model, a renamed copy of it, a .gguf
 * that is not a model and a text file. All tests share that server and whether a model is loaded,
 * so tests that depend on it first call load to set the state themselves instead of relying on
 * test order. Replies produced by later tasks, such as a finished load or a generated answer, are
 * awaited by running the server's tasks until an expected text appears.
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
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModTest {
    @TempDir
    static Path dir;
    /**
     * Captured in boot before any test can load or unload, so it shows only what the configured
     * modelPath produced at start.
     */
    static String statusAtStart;

    @BeforeAll
    static void boot() throws Exception {
        Path models = Files.createDirectories(dir.resolve("models"));
        TinyGguf.write(models.resolve("tiny.gguf"));
        // The copy has capitals and an upper-case extension, which the listing test expects to be
        // shown and sorted first, because 'T' sorts before 'b'.
        Files.copy(models.resolve("tiny.gguf"), models.resolve("Tiny-2.GGUF"));
        // Eleven bytes, which the listing shows as "11 B", and a .gguf name that passes every
        // check up to the native load.
        Files.writeString(models.resolve("broken.gguf"), "not a model");
        Files.writeString(models.resolve("notes.txt"), "not listed");
        // The tests below expect temperature 0.7 afterwards, so 5.0 is not kept, while contextSize
        // and maxTokens keep the written values.
        TestServer.boot(dir, "modelPath = \"tiny.gguf\"\ncontextSize = 512\nmaxTokens = 32\ntemperature = 5.0\n");
        statusAtStart = run("model status");
    }

    /**
     * Loads tiny.gguf and waits for "Model loaded" only when nothing is loaded yet, so repeated
     * calls cost nothing; false unloads directly through QuateDex without a command.
     */
    static void load(boolean loaded) throws Exception {
        if (loaded && !QuateDex.isModelLoaded()) {
            run("model load tiny.gguf", "Model loaded");
        } else if (!loaded) {
            QuateDex.unloadModel();
        }
    }

    /** The click events in the messages and their siblings. */
    static List<String> clicks(List<Component> sent) {
        // Looks only one level deep, at each message and its direct siblings, and keeps message
        // order so tests can compare whole lists.
        return sent.stream().flatMap(c -> Stream.concat(Stream.of(c), c.getSiblings().stream()))
                .map(c -> c.getStyle().clickEvent()).filter(Objects::nonNull).map(e -> e.value()).toList();
    }

    @Test
    void configIsCompletedAndEditedValuesReachLlamaConfig() throws Exception {
        String file = Files.readString(dir.resolve("config/quatedex-common.toml"));
        // Neither key was in the written config, so finding them shows missing defaults were
        // added, and the comment line shows comments are written too.
        assertTrue(file.contains("gpuLayers = 0") && file.contains("gpuBackend = \"AUTO\""), file);
        assertTrue(file.contains("temperature = 0.7") && file.contains("#Context window size"), file);
        assertEquals(512, LlamaConfig.contextSize);
        assertEquals(32, LlamaConfig.maxTokens);
        assertEquals(0.7, LlamaConfig.temperature);
    }

    @Test
    void configuredModelLoadsAtStart() {
        assertTrue(statusAtStart.contains("Active model: tiny.gguf"), statusAtStart);
    }

    @Test
    void listShowsGgufFilesSortedWithSizesAndClickToLoad() {
        for (String command : List.of("model", "model list")) {
            List<Component> sent = send(command);
            String out = TestServer.text(sent);
            assertTrue(out.matches("(?s).*🦙 Tiny-2.GGUF \\(50\\.\\d KB\\)\n  🦙 broken.gguf \\(11 B\\)\n  🦙 tiny.gguf .*"), out);
            assertFalse(out.contains("notes.txt"), out);
            // Each listed file carries a click that suggests its load command, in the same order
            // as the text.
            assertEquals(List.of("/model load Tiny-2.GGUF", "/model load broken.gguf", "/model load tiny.gguf"), clicks(sent));
        }
    }

    @Test
    void loadTakesOnlyModelsInsideTheFolder() throws Exception {
        // Starting unloaded lets the isModelLoaded check below prove that none of the rejected
        // loads left a model behind.
        load(false);
        assertTrue(run("model load notes.txt").contains("❌ Only .gguf model files are supported!"));
        assertTrue(run("model load ../x.gguf").contains("❌ Model must be inside: "));
        assertTrue(run("model load missing.gguf").contains("❌ Model not found: missing.gguf"));
        // The failure comes from a later task, so the run waits for "❌" before reading the reply.
        assertTrue(run("model load broken.gguf", "❌").contains("❌ Failed: "));
        assertFalse(QuateDex.isModelLoaded());

        // The leading slash is accepted like a plain line.
        String out = run("/model load tiny.gguf", "Model loaded");
        assertTrue(out.contains("⏳ Loading tiny.gguf (50.") && out.contains("✅ Model loaded: tiny.gguf"), out);
        assertTrue(QuateDex.isModelLoaded());
        assertEquals("tiny.gguf", QuateDex.getLoadedModelName());

        // A line ending in a tab is expected to give completions, not run; matching ignores case,
        // so "T" keeps both tiny files and drops broken.gguf.
        assertEquals("Tiny-2.GGUF\nbroken.gguf\ntiny.gguf", run("model load \t"));
        assertEquals("Tiny-2.GGUF\ntiny.gguf", run("model load T\t"));
    }

    @Test
    void unloadWarnsWhenNothingIsLoaded() throws Exception {
        load(true);
        assertEquals("✅ Model unloaded.", run("model unload"));
        assertFalse(QuateDex.isModelLoaded());
        assertEquals("⚠ No model is currently loaded.", run("model unload"));

        // An unload during a generation waits for it, and the reply still comes.
        load(true);
        // A large limit keeps the generation running long enough for the unload to arrive during
        // it; it goes back to 32 at once so later tests stay short.
        LlamaConfig.maxTokens = 4096;
        List<Component> asked = send("llama ask hello");
        // Gives the generation time to start before the unload is sent.
        Thread.sleep(100);
        assertEquals("✅ Model unloaded.", run("model unload"));
        LlamaConfig.maxTokens = 32;
        assertTrue(TestServer.server.runTasksUntil(() -> TestServer.text(asked).contains("Llama: "), 60_000));
        // The reply must be generated text, not the no-model error.
        assertFalse(TestServer.text(asked).contains("No model loaded"), TestServer.text(asked));
    }

    @Test
    void statusShowsModelAndConfig() throws Exception {
        load(true);
        String out = run("model status");
        assertTrue(out.contains("Model loaded: Yes ✅\n  Active model: tiny.gguf\n  Context size: 512"), out);
        // 3 counts only the .gguf files; notes.txt is left out.
        assertTrue(out.contains("Max tokens: 32\n  Temperature: 0.7\n  Models in folder: 3"), out);
        load(false);
        out = run("model status");
        assertTrue(out.contains("Model loaded: No ❌") && !out.contains("Active model"), out);
    }

    @Test
    void askRepliesWithGeneratedText() throws Exception {
        load(false);
        assertTrue(run("llama ask hello").startsWith("❌ No model loaded!"));
        load(true);
        String out = run("llama ask hello", "Llama: ");
        assertTrue(out.matches("(?s)🦙 Thinking\\.\\.\\.\n\n📝 You: hello\n🦙 Llama: \\S.*"), out);
    }

    @Test
    void chatRepliesThroughTheSystemPrompt() throws Exception {
        load(false);
        assertTrue(run("llama chat hi").startsWith("❌ No model loaded!"));
        load(true);
        run("llama system Be brief");
        String out = run("llama chat hi", "Llama: ");
        assertTrue(out.matches("(?s)🦙 Thinking\\.\\.\\.\n\n💬 You: hi\n🦙 Llama: \\S.*"), out);
    }

    @Test
    void systemPromptIsShownAndSaved() throws Exception {
        // Reset first, since another test may already have set a prompt in the shared state.
        LlamaConfig.systemPrompt = "";
        assertEquals("ℹ System prompt is currently empty.", run("llama system"));
        assertEquals("✅ System prompt updated to: Be short", run("llama system Be short"));
        assertEquals("ℹ Current system prompt: Be short", run("llama system"));
        assertTrue(Files.readString(dir.resolve("config/quatedex-common.toml")).contains("systemPrompt = \"Be short\""));
    }

    @Test
    void helpListsCommandsToClick() {
        for (String command : List.of("llama", "llama help")) {
            List<Component> sent = send(command);
            assertTrue(TestServer.text(sent).contains("  /llama chat <msg> - Chat with system prompt"));
            assertEquals(List.of("/model", "/model load <file>", "/model unload", "/model status",
                    "/llama ask <prompt>", "/llama chat <msg>", "/llama system [prompt]"), clicks(sent));
        }
    }
}
