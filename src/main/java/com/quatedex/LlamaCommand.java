/*
 * Registers two Brigadier command trees, "model" and "llama", whose handlers manage a GGUF model
 * file through QuateDex and send prompts to it. Model names come from a fresh scan of
 * QuateDex.getModelsDir() for .gguf files, which the listing, tab suggestions and status output
 * all share. A model load runs in CompletableFuture.runAsync, and generated text arrives through
 * the future from QuateDex.generateAsync. In both cases the reply is posted back through
 * source.m_81377_().execute. Context size, GPU layers, max tokens, temperature and the system
 * prompt are read from LlamaConfig's static fields at each use, so a change there applies to the
 * next command.
 */
package com.quatedex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.slf4j.Logger;

public class LlamaCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Rescans the models folder on every suggestion request, so files added while the game runs
     * appear without a restart. The sorted names are passed with the builder to
     * SharedSuggestionProvider.m_82970_.
     */
    private static final SuggestionProvider<CommandSourceStack> GGUF_SUGGESTIONS =
            (ctx, builder) -> {
                List<String> models = getAvailableModels();
                return SharedSuggestionProvider.m_82970_(models, builder);
            };

    /**
     * Each handler returns 1 when it runs or starts its work, and 0 when a precondition fails.
     * That value becomes the Brigadier command result.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // The filename argument is a greedyString, so it takes the rest of the input and a name
        // with spaces reaches loadModel whole. Plain /model, with no subcommand, runs listModels.
        dispatcher.register(
                Commands.m_82127_("model")

                        .then(Commands.m_82127_("list")
                                .executes(LlamaCommand::listModels))

                        .then(Commands.m_82127_("load")
                                .then(Commands.m_82129_("filename", StringArgumentType.greedyString())
                                        .suggests(GGUF_SUGGESTIONS)
                                        .executes(ctx -> {
                                            String filename = StringArgumentType.getString(ctx, "filename");
                                            return loadModel(ctx, filename);
                                        })
                                )
                        )

                        .then(Commands.m_82127_("unload")
                                .executes(LlamaCommand::unloadModel))

                        .then(Commands.m_82127_("status")
                                .executes(LlamaCommand::status))

                        .executes(LlamaCommand::listModels)
        );

        // /llama system with text sets the prompt, and /llama system alone shows it. Plain /llama,
        // with no subcommand, shows help.
        dispatcher.register(
                Commands.m_82127_("llama")

                        .then(Commands.m_82127_("ask")
                                .then(Commands.m_82129_("prompt", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String prompt = StringArgumentType.getString(ctx, "prompt");
                                            return ask(ctx, prompt);
                                        })
                                )
                        )

                        .then(Commands.m_82127_("chat")
                                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String message = StringArgumentType.getString(ctx, "message");
                                            return chat(ctx, message);
                                        })
                                )
                        )

                        .then(Commands.m_82127_("system")
                                .then(Commands.m_82129_("prompt", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String prompt = StringArgumentType.getString(ctx, "prompt");
                                            return setSystemPrompt(ctx, prompt);
                                        })
                                )
                                .executes(LlamaCommand::viewSystemPrompt)
                        )

                        .then(Commands.m_82127_("help")
                                .executes(LlamaCommand::help))

                        .executes(LlamaCommand::help)
        );
    }


    /**
     * Prints a framed listing of the models folder. With files present, each name gets its size
     * and, where the event helpers succeed, a click that puts "/model load <name>" into the chat
     * input and a hover showing the size. Returns 1 even when the folder is empty.
     */
    private static int listModels(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        File modelsDir = QuateDex.getModelsDir();

        source.m_243053_(styled("═══ Available GGUF Models ═══", ChatFormatting.GOLD));
        source.m_243053_(styled("  📁 " + modelsDir.getAbsolutePath(), ChatFormatting.DARK_GRAY));
        source.m_243053_(Component.m_237119_());

        List<String> models = getAvailableModels();
        if (models.isEmpty()) {
            source.m_243053_(styled("  No .gguf files found!", ChatFormatting.RED));
            source.m_243053_(styled("  Place GGUF model files in:", ChatFormatting.GRAY));
            source.m_243053_(styled("  " + modelsDir.getAbsolutePath(), ChatFormatting.YELLOW));
        } else {
            for (String name : models) {
                // The size is read from disk for each entry. File.length() gives 0 for a file
                // removed since the scan, which prints as "0 B".
                File f = new File(modelsDir, name);
                String size = humanFileSize(f.length());

                var modelStyle = Style.f_131099_.m_131140_(ChatFormatting.AQUA);
                ClickEvent clickEvt = createSuggestCommandEvent("/model load " + name);
                // Either event can be null when neither creation path works. The style is then
                // left without it, and the name shows as plain colored text.
                if (clickEvt != null) {
                    modelStyle = modelStyle.m_131142_(clickEvt);
                }
                HoverEvent hoverEvt = createShowTextEvent(Component.m_237113_("Click to load this model\nSize: " + size));
                if (hoverEvt != null) {
                    modelStyle = modelStyle.m_131144_(hoverEvt);
                }

                MutableComponent entry = Component.m_237113_("  🦙 ")
                        .m_7220_(Component.m_237113_(name)
                                .m_130948_(modelStyle))
                        .m_7220_(Component.m_237113_(" (" + size + ")")
                                .m_130940_(ChatFormatting.DARK_GRAY));

                source.m_243053_(entry);
            }
            source.m_243053_(Component.m_237119_());
            source.m_243053_(styled("  Click a model name or use /model load <filename>", ChatFormatting.GRAY));
        }

        source.m_243053_(styled("═════════════════════════════", ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Checks run in order: extension, containment in the models folder, then existence. Each
     * failure sends its message and returns 0. On success the method returns 1 at once, before
     * loading finishes, and the background task reports the outcome later.
     */
    private static int loadModel(CommandContext<CommandSourceStack> ctx, String filename) {
        CommandSourceStack source = ctx.getSource();

        // The test is case-insensitive, so "Model.GGUF" passes. It is applied to the raw argument
        // before it is resolved against the folder.
        if (!filename.toLowerCase().endsWith(".gguf")) {
            source.m_243053_(styled("❌ Only .gguf model files are supported!", ChatFormatting.RED));
            return 0;
        }

        File modelsDir = QuateDex.getModelsDir();
        File modelFile = new File(modelsDir, filename);

        // Because the argument is free text, a name like "../x.gguf" resolves outside the folder.
        // isInsideDir compares canonical paths and rejects such a name here.
        if (!isInsideDir(modelsDir, modelFile)) {
            source.m_243053_(styled("❌ Model must be inside: " + modelsDir.getAbsolutePath(), ChatFormatting.RED));
            return 0;
        }

        if (!modelFile.exists()) {
            source.m_243053_(styled("❌ Model not found: " + filename, ChatFormatting.RED));
            source.m_243053_(styled("  Place .gguf files in: " + modelsDir.getAbsolutePath(), ChatFormatting.GRAY));
            source.m_243053_(styled("  Use /model list to see available models.", ChatFormatting.GRAY));
            return 0;
        }

        String size = humanFileSize(modelFile.length());
        source.m_243053_(styled("⏳ Loading " + filename + " (" + size + ")...", ChatFormatting.YELLOW));

        // runAsync uses the common ForkJoin pool, so QuateDex.loadModel blocks a pool thread and
        // not the command caller. Context size and GPU layers are read when the task runs, not
        // when the command was typed.
        CompletableFuture.runAsync(() -> {
            try {
                QuateDex.loadModel(modelFile.getAbsolutePath(), LlamaConfig.contextSize, LlamaConfig.gpuLayers);
                // Messages are posted through the executor from source.m_81377_() rather than sent
                // from the pool thread.
                source.m_81377_().execute(() -> {
                    source.m_243053_(styled("✅ Model loaded: " + filename, ChatFormatting.GREEN));
                    source.m_243053_(styled("  Use /llama chat <message> to start chatting!", ChatFormatting.GRAY));
                });
            } catch (Throwable e) {
                LOGGER.error("Failed to load model: {}", filename, e);
                source.m_81377_().execute(() ->
                        source.m_243053_(styled("❌ Failed: " + e.getMessage(), ChatFormatting.RED)));
            }
        });

        return 1;
    }

    /**
     * Returns 0 with a warning when nothing is loaded. Otherwise it unloads synchronously on the
     * calling thread and returns 1.
     */
    private static int unloadModel(CommandContext<CommandSourceStack> ctx) {
        if (!QuateDex.isModelLoaded()) {
            ctx.getSource().m_243053_(styled("⚠ No model is currently loaded.", ChatFormatting.YELLOW));
            return 0;
        }

        QuateDex.unloadModel();
        ctx.getSource().m_243053_(styled("✅ Model unloaded.", ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Shows model state and the current LlamaConfig values. The active-model line appears only
     * when QuateDex reports a model loaded. The model count comes from a new folder scan, not from
     * an earlier listing.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.m_243053_(styled("═══ Llama.jar Status ═══", ChatFormatting.GOLD));

        source.m_243053_(styled("  Model loaded: ", ChatFormatting.GRAY)
                .m_7220_(QuateDex.isModelLoaded()
                        ? Component.m_237113_("Yes ✅").m_130940_(ChatFormatting.GREEN)
                        : Component.m_237113_("No ❌").m_130940_(ChatFormatting.RED)));

        if (QuateDex.isModelLoaded()) {
            source.m_243053_(styled("  Active model: ", ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(QuateDex.getLoadedModelName())
                            .m_130940_(ChatFormatting.AQUA)));
        }

        source.m_243053_(styled("  Context size: ", ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(LlamaConfig.contextSize))
                        .m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(styled("  GPU layers: ", ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(LlamaConfig.gpuLayers))
                        .m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(styled("  Max tokens: ", ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(LlamaConfig.maxTokens))
                        .m_130940_(ChatFormatting.WHITE)));
        source.m_243053_(styled("  Temperature: ", ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(LlamaConfig.temperature))
                        .m_130940_(ChatFormatting.WHITE)));

        List<String> models = getAvailableModels();
        source.m_243053_(styled("  Models in folder: ", ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(String.valueOf(models.size()))
                        .m_130940_(ChatFormatting.WHITE)));

        source.m_243053_(styled("═══════════════════════", ChatFormatting.GOLD));
        return 1;
    }


    /**
     * Sends the prompt unchanged, without the system prompt or role labels that chat adds. Returns
     * 1 once the request is started; the reply is shown later, with the prompt echoed above it.
     */
    private static int ask(CommandContext<CommandSourceStack> ctx, String prompt) {
        CommandSourceStack source = ctx.getSource();

        if (!QuateDex.isModelLoaded()) {
            source.m_243053_(styled("❌ No model loaded! Use /model load <filename> first.", ChatFormatting.RED));
            return 0;
        }

        source.m_243053_(styled("🦙 Thinking...", ChatFormatting.AQUA));

        // temperature is a double in LlamaConfig and is narrowed to float here. thenAccept runs
        // only if the future completes normally, so a generation that ends exceptionally produces
        // no reply line.
        QuateDex.generateAsync(prompt, LlamaConfig.maxTokens, (float) LlamaConfig.temperature)
                .thenAccept(response -> {
                    source.m_81377_().execute(() -> {
                        source.m_243053_(Component.m_237119_());
                        source.m_243053_(styled("📝 You: ", ChatFormatting.GRAY)
                                .m_7220_(Component.m_237113_(prompt).m_130940_(ChatFormatting.WHITE)));
                        source.m_243053_(styled("🦙 Llama: ", ChatFormatting.GREEN)
                                .m_7220_(Component.m_237113_(response).m_130940_(ChatFormatting.WHITE)));
                    });
                });

        return 1;
    }

    /**
     * Wraps the message in a role-labelled template before generation. The player sees only the
     * original message echoed back, not the template.
     */
    private static int chat(CommandContext<CommandSourceStack> ctx, String message) {
        CommandSourceStack source = ctx.getSource();

        if (!QuateDex.isModelLoaded()) {
            source.m_243053_(styled("❌ No model loaded! Use /model load <filename> first.", ChatFormatting.RED));
            return 0;
        }

        String fullPrompt;
        // A null, empty or whitespace-only system prompt counts as absent. Example: systemPrompt "
        // Be brief " with message "hi" gives "System: Be brief\n\nUser: hi\n\nAssistant:". With no
        // system prompt the same message gives "User: hi\n\nAssistant:".
        if (LlamaConfig.systemPrompt != null && !LlamaConfig.systemPrompt.trim().isEmpty()) {
            fullPrompt = String.format(
                "System: %s\n\nUser: %s\n\nAssistant:", 
                LlamaConfig.systemPrompt.trim(), 
                message
            );
        } else {
            fullPrompt = String.format("User: %s\n\nAssistant:", message);
        }

        source.m_243053_(styled("🦙 Thinking...", ChatFormatting.AQUA));

        QuateDex.generateAsync(fullPrompt, LlamaConfig.maxTokens, (float) LlamaConfig.temperature)
                .thenAccept(response -> {
                    source.m_81377_().execute(() -> {
                        source.m_243053_(Component.m_237119_());
                        source.m_243053_(styled("💬 You: ", ChatFormatting.GRAY)
                                .m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.WHITE)));
                        source.m_243053_(styled("🦙 Llama: ", ChatFormatting.GREEN)
                                .m_7220_(Component.m_237113_(response).m_130940_(ChatFormatting.WHITE)));
                    });
                });

        return 1;
    }

    /**
     * Stores the text through LlamaConfig.setSystemPrompt, which also tries to persist it, then
     * echoes it back and returns 1. The argument is greedy, so everything after "system " becomes
     * the prompt.
     */
    private static int setSystemPrompt(CommandContext<CommandSourceStack> ctx, String prompt) {
        LlamaConfig.setSystemPrompt(prompt);
        ctx.getSource().m_243053_(styled("✅ System prompt updated to: ", ChatFormatting.GREEN)
                .m_7220_(Component.m_237113_(prompt).m_130940_(ChatFormatting.WHITE)));
        return 1;
    }

    /**
     * Uses the same blank test as chat, so "empty" here means chat will send no System line.
     */
    private static int viewSystemPrompt(CommandContext<CommandSourceStack> ctx) {
        String prompt = LlamaConfig.systemPrompt;
        if (prompt == null || prompt.trim().isEmpty()) {
            ctx.getSource().m_243053_(styled("ℹ System prompt is currently empty.", ChatFormatting.YELLOW));
        } else {
            ctx.getSource().m_243053_(styled("ℹ Current system prompt: ", ChatFormatting.YELLOW)
                    .m_7220_(Component.m_237113_(prompt).m_130940_(ChatFormatting.WHITE)));
        }
        return 1;
    }

    /**
     * Each command line is built by cmdHelp, so it is clickable when a suggest event can be
     * created. The folder path shown is fixed text, not the value of QuateDex.getModelsDir().
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.m_243053_(styled("═══ Llama.jar Commands ═══", ChatFormatting.GOLD));
        source.m_243053_(Component.m_237119_());

        source.m_243053_(styled("  Model Management:", ChatFormatting.YELLOW));
        source.m_243053_(cmdHelp("/model", "List available GGUF models"));
        source.m_243053_(cmdHelp("/model load <file>", "Load a .gguf model"));
        source.m_243053_(cmdHelp("/model unload", "Unload the current model"));
        source.m_243053_(cmdHelp("/model status", "Show config & status"));

        source.m_243053_(Component.m_237119_());
        source.m_243053_(styled("  Inference:", ChatFormatting.YELLOW));
        source.m_243053_(cmdHelp("/llama ask <prompt>", "Raw prompt (no system prompt)"));
        source.m_243053_(cmdHelp("/llama chat <msg>", "Chat with system prompt"));
        source.m_243053_(cmdHelp("/llama system [prompt]", "Get or set the current system prompt"));

        source.m_243053_(Component.m_237119_());
        source.m_243053_(styled("  Models folder: .minecraft/models/", ChatFormatting.DARK_GRAY));
        source.m_243053_(styled("══════════════════════════", ChatFormatting.GOLD));
        return 1;
    }


    /**
     * Returns bare file names, not paths, in natural String order, so uppercase names come before
     * lowercase ones. The name test is case-insensitive. The result is an empty list when the
     * folder is missing, is not a directory, or listFiles returns null.
     */
    private static List<String> getAvailableModels() {
        File modelsDir = QuateDex.getModelsDir();
        if (!modelsDir.exists() || !modelsDir.isDirectory()) return Collections.emptyList();
        File[] files = modelsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".gguf"));
        if (files == null) return Collections.emptyList();
        return Arrays.stream(files)
                .map(File::getName)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Canonical paths resolve "." and ".." and, where the file system allows, symbolic links, so
     * the comparison is on real locations. A separator is appended to the base so that a sibling
     * such as "models2/x.gguf" does not pass a prefix test against "models". The folder itself
     * also fails the test. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static MutableComponent styled(String text, ChatFormatting color) {
        return Component.m_237113_(text).m_130940_(color);
    }

    private static MutableComponent cmdHelp(String cmd, String desc) {
        var cmdStyle = Style.f_131099_.m_131140_(ChatFormatting.AQUA);
        ClickEvent clickEvt = createSuggestCommandEvent(cmd);
        if (clickEvt != null) {
            cmdStyle = cmdStyle.m_131142_(clickEvt);
        }

        return Component.m_237113_("  ")
                .m_7220_(Component.m_237113_(cmd).m_130948_(cmdStyle))
                .m_7220_(Component.m_237113_(" - " + desc)
                        .m_130940_(ChatFormatting.GRAY));
    }


    /**
     * Tries the public constructor first. If that throws, it scans ClickEvent's nested classes for
     * one whose simple name contains "Suggest" and calls that class's first declared constructor
     * with the command. When both paths fail, it logs a warning and returns null, which callers
     * treat as no click action.
     */
    private static ClickEvent createSuggestCommandEvent(String command) {
        try {
            return new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command);
        } catch (Throwable e) {
        }

        // Fallback for game versions where the click event is a nested subclass
        try {
            for (Class<?> inner : ClickEvent.class.getDeclaredClasses()) {
                String name = inner.getSimpleName();
                if (name.equals("SuggestCommand") || name.contains("Suggest")) {
                    // Only the first declared constructor is tried, and it must accept a single
                    // String. Because the catch encloses the whole loop, one failed match ends the
                    // scan instead of moving on to the next class.
                    var ctor = inner.getDeclaredConstructors()[0];
                    ctor.setAccessible(true);
                    return (ClickEvent) ctor.newInstance(command);
                }
            }
        } catch (Throwable e) {
        }

        LOGGER.warn("Could not create ClickEvent - clickable text will be disabled");
        return null;
    }

    /**
     * Works like createSuggestCommandEvent, but matches nested classes whose name contains "Text"
     * and passes the component. Unlike that method, it returns null without logging.
     */
    private static HoverEvent createShowTextEvent(Component text) {
        try {
            return new HoverEvent(HoverEvent.Action.f_130831_, text);
        } catch (Throwable e) {
        }
        // Fallback for game versions where the hover event is a nested subclass
        try {
            for (Class<?> inner : HoverEvent.class.getDeclaredClasses()) {
                String name = inner.getSimpleName();
                if (name.equals("ShowText") || name.contains("Text")) {
                    var ctor = inner.getDeclaredConstructors()[0];
                    ctor.setAccessible(true);
                    return (HoverEvent) ctor.newInstance(text);
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Picks the largest power of 1024 not above the size, using a base-1024 logarithm, and prints
     * one decimal. Example: 1536 bytes gives exp 1, unit "KB", "1.5 KB"; 5,000,000,000 gives exp
     * 3, "4.7 GB". Values under 1024, including 0, print as plain bytes, which also keeps exp at
     * least 1 for charAt.
     */
    private static String humanFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String unit = "KMGTPE".charAt(exp - 1) + "B";
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), unit);
    }
}
