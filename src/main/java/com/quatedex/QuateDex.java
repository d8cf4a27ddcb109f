package com.quatedex;

import com.mojang.logging.LogUtils;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.ModelParameters;
import de.kherud.llama.args.LogFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Core engine for llama.cpp integration in Minecraft.
 * This class handles model loading, inference, and game directory management.
 * Mod loaders (Fabric/Forge) should call this class during their init phases.
 */
public class QuateDex {

    public static final String MODID = "quatedex";
    private static final Logger LOGGER = LogUtils.getLogger();

    // State
    private static final AtomicReference<LlamaModel> MODEL = new AtomicReference<>(null);
    /**
     * An empty string means no model. It is written separately from MODEL, so a reader can briefly
     * see a name that does not match MODEL.
     */
    private static volatile String loadedModelName = "";

    // Background Inference thread
    private static final ThreadFactory INFERENCE_THREADS = r -> {
        Thread t = new Thread(r, "QuateDex-Inference");
        // Daemon, so a stuck or long generation cannot keep the JVM alive after the game exits.
        t.setDaemon(true);
        return t;
    };
    private static volatile ExecutorService inferenceExecutor = Executors.newSingleThreadExecutor(INFERENCE_THREADS);

    /**
     * Call this during mod constructor / init event.
     */
    public static void initialize() {
        LOGGER.info("Llama.jar - llama.cpp for Minecraft - initializing...");
        
        // 1. Setup dynamic native libraries
        setupNativeLibraries();

        // 2. Ensure models dir exists
        File modelsDir = getModelsDir();
        if (!modelsDir.exists()) {
            modelsDir.mkdirs();
            LOGGER.info("Created models directory: {}", modelsDir.getAbsolutePath());
        }

        // 3. Test native binding
        try {
            // This is the first touch of LlamaModel and serves as the binding test. Throwable is
            // caught because native link failures are Errors, not Exceptions.
            LlamaModel.setLogger(LogFormat.TEXT, (level, msg) -> {
                LOGGER.info("LLAMA [{}] {}", level, msg);
            });
            LOGGER.info("llama.cpp native binding loaded successfully!");
        } catch (Throwable t) {
            LOGGER.error("Failed to load llama.cpp native binding!", t);
        }
    }

    /**
     * Setup native libraries based on configuration and OS.
     */
    private static void setupNativeLibraries() {
        String os = System.getProperty("os.name").toLowerCase();
        boolean isWindows = os.contains("win");

        // Returns before reading gpuBackend, so the setting has no effect off Windows.
        if (!isWindows) {
            LOGGER.info("Non-Windows OS detected ({}). Using default built-in native libraries (Metal/CPU).", os);
            return;
        }

        // We are on Windows. Check configured backend.
        String backend = LlamaConfig.gpuBackend.toUpperCase();
        if ("AUTO".equals(backend)) {
            // Check if CUDA is present
            boolean hasCuda = System.getenv("CUDA_PATH") != null || new File("C:\\Program Files\\NVIDIA GPU Computing Toolkit\\CUDA").exists();
            backend = hasCuda ? "CUDA" : "CLBLAST";
            LOGGER.info("Auto-detected best Windows backend: {}", backend);
        }

        // Extract and set native paths
        if ("CPU".equals(backend)) {
            extractAndSetNatives("win_cpu");
        } else if ("CUDA".equals(backend)) {
            extractAndSetNatives("win_cuda12");
        } else if ("CLBLAST".equals(backend)) {
            extractAndSetNatives("win_clblast");
        } else {
            LOGGER.warn("Unknown GPU backend '{}'. Falling back to CPU.", backend);
            extractAndSetNatives("win_cpu");
        }
    }

    /**
     * Extracts native libraries to a folder in the game directory and sets de.kherud.llama.lib.path.
     * Also copies jllama.dll from the dependency jar into the same folder.
     */
    private static void extractAndSetNatives(String folderName) {
        try {
            File tempDir = new File(getGameDir(), "quatedex_natives");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            LOGGER.info("Extracting native libraries for backend '{}' to {}", folderName, tempDir.getAbsolutePath());

            // 1. llama.dll and ggml_shared.dll - Extract from our custom folder
            // Always extract llama.dll and ggml_shared.dll
            // If backend is win_clblast, extract clblast.dll too
            String[] filesToExtract;
            // clblast.dll is only needed, and only copied, for the CLBlast backend.
            if ("win_clblast".equals(folderName)) {
                filesToExtract = new String[]{"llama.dll", "ggml_shared.dll", "clblast.dll"};
            } else {
                filesToExtract = new String[]{"llama.dll", "ggml_shared.dll"};
            }

            for (String file : filesToExtract) {
                File outFile = new File(tempDir, file);
                // A missing resource aborts the remaining copies and skips setting the property.
                try (InputStream in = QuateDex.class.getResourceAsStream("/quatedex/natives/" + folderName + "/" + file)) {
                    if (in == null) {
                        throw new FileNotFoundException("Could not find native resource: /quatedex/natives/" + folderName + "/" + file);
                    }
                    // REPLACE_EXISTING overwrites the DLLs on every launch, so a changed backend
                    // replaces the previous files.
                    Files.copy(in, outFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // 2. jllama.dll - Copy the default one from the dependency jar
            File jllamaOut = new File(tempDir, "jllama.dll");
            // The same jllama.dll from the dependency jar is used for every backend.
            try (InputStream in = QuateDex.class.getResourceAsStream("/de/kherud/llama/Windows/x86_64/jllama.dll")) {
                if (in == null) {
                    throw new FileNotFoundException("Could not find default jllama.dll in dependency jar!");
                }
                Files.copy(in, jllamaOut.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }

            // 3. Set system properties
            System.setProperty("de.kherud.llama.lib.path", tempDir.getAbsolutePath());

            LOGGER.info("System properties configured for GPU backend '{}'", folderName);

        } catch (Exception e) {
            // Logged, not rethrown, so initialize goes on to the binding test.
            LOGGER.error("Failed to extract and set native libraries for " + folderName, e);
        }
    }

    /**
     * Call this when the server/world starts.
     */
    public static void onServerStarting() {
        // A game session can start another server after one stopped and shut the executor down.
        if (inferenceExecutor.isShutdown()) {
            inferenceExecutor = Executors.newSingleThreadExecutor(INFERENCE_THREADS);
        }
        File modelsDir = getModelsDir();
        int count = 0;
        // listFiles returns null if the folder is missing or unreadable, and the count then stays
        // 0. The extension check ignores case.
        File[] files = modelsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".gguf"));
        if (files != null) count = files.length;
        LOGGER.info("Llama.jar ready! Found {} GGUF model(s) in {}", count, modelsDir.getAbsolutePath());
        LOGGER.info("Use /model to list and load models, /llama help for commands.");

        // Try to auto-load model from config
        if (LlamaConfig.modelPath != null && !LlamaConfig.modelPath.isEmpty()) {
            // The configured path is resolved inside the models folder. If that file is absent,
            // nothing is logged and no load is attempted.
            File autoModel = new File(modelsDir, LlamaConfig.modelPath);
            if (autoModel.exists()) {
                try {
                    loadModel(autoModel.getAbsolutePath(), LlamaConfig.contextSize, LlamaConfig.gpuLayers);
                    LOGGER.info("Auto-loaded model from config: {}", LlamaConfig.modelPath);
                } catch (Exception e) {
                    // Caught so a bad model file does not stop the server from starting.
                    LOGGER.error("Failed to auto-load model: {}", LlamaConfig.modelPath, e);
                }
            }
        }
    }

    /**
     * Call this when the server/world stops.
     */
    public static void onServerStopping() {
        unloadModel();
        // Later generateAsync calls are rejected until onServerStarting makes a new executor, and
        // running generations are interrupted.
        inferenceExecutor.shutdownNow();
        LOGGER.info("Llama.jar shutdown complete.");
    }

    /**
     * Get the base game directory via reflection to support Fabric/Forge.
     */
    public static File getGameDir() {
        // Reflection lets this class load under either loader. Throwable covers both
        // ClassNotFoundException and NoClassDefFoundError. The last fallback is the working
        // directory.
        try {
            // Try Fabric first
            Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fabricLoaderClass.getMethod("getInstance").invoke(null);
            Path gamePath = (Path) fabricLoaderClass.getMethod("getGameDir").invoke(instance);
            return gamePath.toFile();
        } catch (Throwable ignored) {
        }

        try {
            // Try Forge
            Class<?> fmlPathsClass = Class.forName("net.minecraftforge.fml.loading.FMLPaths");
            // GAMEDIR is a holder whose get() returns the Path.
            Object gamedir = fmlPathsClass.getField("GAMEDIR").get(null);
            Path gamePath = (Path) gamedir.getClass().getMethod("get").invoke(gamedir);
            return gamePath.toFile();
        } catch (Throwable ignored) {
        }

        // Fallback to current directory
        return new File(".");
    }

    /**
     * Get the models folder directory.
     */
    public static File getModelsDir() {
        return new File(getGameDir(), "models");
    }

    /**
     * Check if a model is loaded.
     */
    public static boolean isModelLoaded() {
        return MODEL.get() != null;
    }

    public static String getLoadedModelName() {
        return loadedModelName;
    }

    /**
     * Load a GGUF model from a file path.
     * @param path Absolute or relative path to the .gguf file.
     * @param contextSize Context size in tokens.
     * @param gpuLayers Layers to offload to GPU (0 = pure CPU).
     */
    public static synchronized void loadModel(String path, int contextSize, int gpuLayers) throws Exception {
        // Unload any existing model first
        unloadModel();

        File modelFile = new File(path);
        // Any earlier model is already closed here. A failed check or load leaves no model loaded.
        if (!modelFile.exists()) {
            throw new IllegalArgumentException("Model file not found: " + path);
        }

        if (!modelFile.getName().toLowerCase().endsWith(".gguf")) {
            throw new IllegalArgumentException("Only .gguf model files are supported! Got: " + modelFile.getName());
        }

        LOGGER.info("Loading GGUF model: {} (ctx={}, ngl={})", path, contextSize, gpuLayers);

        ModelParameters params = new ModelParameters()
                .setModel(path)
                .setGpuLayers(gpuLayers)
                .setCtxSize(contextSize);

        LlamaModel model = new LlamaModel(params);
        // MODEL is set only after the constructor succeeds. If it throws, the exception reaches
        // the caller and MODEL stays null.
        MODEL.set(model);
        loadedModelName = modelFile.getName();
        LOGGER.info("Model loaded successfully: {}", loadedModelName);
    }

    /**
     * Unload the currently loaded model.
     */
    public static synchronized void unloadModel() {
        // getAndSet means each model is closed by one caller only. The name is cleared even when
        // nothing was loaded. The lock makes the close wait for a running generation.
        LlamaModel old = MODEL.getAndSet(null);
        loadedModelName = "";
        if (old != null) {
            try {
                old.close();
                LOGGER.info("Model unloaded.");
            } catch (Exception e) {
                LOGGER.error("Error unloading model", e);
            }
        }
    }

    /**
     * Generate text asynchronously on background thread.
     * Returns a CompletableFuture for the complete output.
     */
    public static CompletableFuture<String> generateAsync(String prompt, int maxTokens, float temperature) {
        // Problems, Errors included, are returned as red (§c) chat text, not as a failed future. If
        // the executor rejects the task, this call throws.
        return CompletableFuture.supplyAsync(() -> {
            // Held while the model is in use, so loadModel and unloadModel cannot close it meanwhile.
            synchronized (QuateDex.class) {
                LlamaModel model = MODEL.get();
                if (model == null) {
                    return "§c[Llama.jar] No model loaded! Use /model load <filename> first.";
                }

                try {
                    InferenceParameters inferParams = new InferenceParameters(prompt)
                            .setNPredict(maxTokens)
                            .setTemperature(temperature)
                            .setStopStrings("User:", "\n\n\n");

                    StringBuilder result = new StringBuilder();
                    for (var output : model.generate(inferParams)) {
                        result.append(output.toString());
                    }
                    return result.toString().trim();
                } catch (Throwable e) {
                    LOGGER.error("Inference error", e);
                    // getMessage() can be null, and the reply then ends in "null".
                    return "§c[Llama.jar] Inference failed: " + e.getMessage();
                }
            }
        }, inferenceExecutor);
    }
}
