/*
 * Stand-in for Forge's mod loading: finds the @Mod and @Mod.EventBusSubscriber classes in a mod jar
 * (or class folder), constructs the mod, registers its subscribers, loads its configs and posts
 * common setup, in Forge's order.
 */
package net.minecraftforge.fml;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ModLoader {
    private ModLoader() {
    }

    public static void load(Path mod) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{mod.toUri().toURL()}, ModLoader.class.getClassLoader());
        List<Class<?>> classes = new ArrayList<>();
        // No mods.toml is read here; every class carrying @Mod is constructed, with its mod id
        // taken from the annotation alone.
        for (String name : classNames(mod)) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (Throwable notLoadable) {
                // module-info, or a class whose dependencies are absent: not a mod class
            }
        }

        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.get().setModEventBus(modBus);
        for (Class<?> type : classes) {
            Mod annotation = type.getAnnotation(Mod.class);
            if (annotation != null) {
                ModLoadingContext.get().activeModId = annotation.value();
                type.getConstructor().newInstance();
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // The subscriber's modid is ignored, so every annotated class in the jar gets
            // registered, whereas Forge checks that modid against the mod being loaded.
            if (subscriber != null) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }

        Path configDir = Files.createDirectories(FMLPaths.GAMEDIR.get().resolve("config"));
        for (ModConfig config : ModLoadingContext.get().configs) {
            config.spec().load(configDir.resolve(config.fileName()));
            modBus.post(new ModConfigEvent());
        }
        modBus.post(new FMLCommonSetupEvent());
    }

    private static List<String> classNames(Path mod) throws Exception {
        if (Files.isDirectory(mod)) {
            return classNamesUnder(mod);
        }
        try (FileSystem jar = FileSystems.newFileSystem(mod)) {
            return classNamesUnder(jar.getPath("/"));
        }
    }

    private static List<String> classNamesUnder(Path root) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(file -> root.relativize(file).toString())
                    .filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.'))
                    .toList();
        }
    }
}
