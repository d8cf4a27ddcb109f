/*
 * Holds the inference settings as mutable static fields, read directly by command handlers at each
 * use. setSystemPrompt also tries to persist the prompt.
 */
package com.quatedex;

public class LlamaConfig {


    public static String modelPath = "";
    public static int contextSize = 2048;
    public static int gpuLayers = 0;
    public static int maxTokens = 256;
    public static double temperature = 0.7;
    public static String systemPrompt = "";


    public static String gpuBackend = "AUTO";

    
    /**
     * Each loader class is looked up by name and any error is ignored, so with neither class
     * present the prompt lasts only in memory.
     */
    public static void setSystemPrompt(String prompt) {
        systemPrompt = prompt;
        
        // Persist through whichever loader-specific config class is present
        try {
            Class<?> fabricConfig = Class.forName("com.quatedex.fabric.LlamaFabricConfig");
            fabricConfig.getMethod("save").invoke(null);
        } catch (Throwable e) {
        }
        
        try {
            Class<?> forgeConfig = Class.forName("com.quatedex.forge.LlamaForgeConfig");
            forgeConfig.getMethod("saveSystemPrompt", String.class).invoke(null, prompt);
        } catch (Throwable e) {
        }
    }
}
