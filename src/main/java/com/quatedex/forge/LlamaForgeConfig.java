/*
 * Declares the mod's common Forge config and mirrors it into the LlamaConfig statics that QuateDex
 * reads. Each entry is appended to one shared builder, and SPEC is built from it. On each
 * ModConfigEvent, onLoad copies every value across. saveSystemPrompt is the one path that writes a
 * value back.
 */
package com.quatedex.forge;

import com.quatedex.LlamaConfig;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Forge config for QuateDex
 */
@Mod.EventBusSubscriber(modid = "quatedex", bus = Mod.EventBusSubscriber.Bus.MOD)
public class LlamaForgeConfig {

    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.ConfigValue<String> MODEL_PATH = BUILDER
        .comment("Default path to the GGUF model file. Leave empty to load manually with /model load.")
        .define("modelPath", "");

    /**
     * defineInRange bounds the stored value, so QuateDex gets a context size from 128 to 131072,
     * defaulting to 2048.
     */
    private static final ForgeConfigSpec.IntValue CONTEXT_SIZE = BUILDER
        .comment("Context window size in tokens (higher = more memory)")
        .defineInRange("contextSize", 2048, 128, 131072);

    private static final ForgeConfigSpec.IntValue GPU_LAYERS = BUILDER
        .comment("Number of layers to offload to GPU (0 = CPU only, 99 = all to GPU)")
        .defineInRange("gpuLayers", 0, 0, 999);

    private static final ForgeConfigSpec.IntValue MAX_TOKENS = BUILDER
        .comment("Default max tokens to generate per response")
        .defineInRange("maxTokens", 256, 1, 4096);

    private static final ForgeConfigSpec.DoubleValue TEMPERATURE = BUILDER
        .comment("Default temperature for text generation (0.0 = deterministic, 1.0 = creative)")
        .defineInRange("temperature", 0.7, 0.0, 2.0);

    /**
     * QuateDex upper-cases this and consults it only on Windows. There METAL matches none of CPU,
     * CUDA or CLBLAST, so the warning branch falls back to the win_cpu natives. AUTO picks CUDA
     * when CUDA_PATH is set or the toolkit folder exists, otherwise CLBLAST.
     */
    private static final ForgeConfigSpec.ConfigValue<String> GPU_BACKEND = BUILDER
        .comment(
            "GPU Backend to use. Options: AUTO, CPU, CUDA, CLBLAST, METAL.\n" +
            "AUTO: Detects best backend based on OS. macOS: METAL, Windows: CUDA/CLBLAST if available.\n" +
            "CPU: CPU only. CUDA: NVIDIA CUDA (needs NVIDIA GPU & Toolkit). CLBLAST: OpenCL (cross-GPU). METAL: Apple Silicon."
        )
        .define("gpuBackend", "AUTO");

    public static final ForgeConfigSpec.ConfigValue<String> SYSTEM_PROMPT = BUILDER
        .comment("System prompt prepended to every request. Leave empty to disable.")
        .define("systemPrompt", "");

    /**
     * Must stay after every define call, because static fields initialize in order and entries
     * defined after build would be missing from the spec.
     */
    static final ForgeConfigSpec SPEC = BUILDER.build();

    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        LlamaConfig.modelPath = MODEL_PATH.get();
        LlamaConfig.contextSize = CONTEXT_SIZE.get();
        LlamaConfig.gpuLayers = GPU_LAYERS.get();
        LlamaConfig.maxTokens = MAX_TOKENS.get();
        LlamaConfig.temperature = TEMPERATURE.get();
        LlamaConfig.systemPrompt = SYSTEM_PROMPT.get();
        LlamaConfig.gpuBackend = GPU_BACKEND.get();
    }

    /**
     * Sets the in-memory value, then writes it to the config file on disk.
     */
    public static void saveSystemPrompt(String prompt) {
        SYSTEM_PROMPT.set(prompt);
        SYSTEM_PROMPT.save();
    }
}
