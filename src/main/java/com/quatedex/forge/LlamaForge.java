/*
 * Connects Forge's lifecycle to QuateDex. Common setup runs native-library and models-folder
 * setup, and command registration adds LlamaCommand to the dispatcher. Server start and stop
 * bracket each world session: stopping unloads the model and shuts the inference executor down,
 * and the next start rebuilds the executor.
 */
package com.quatedex.forge;

import com.quatedex.LlamaCommand;
import com.quatedex.QuateDex;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * QuateDex Forge Entry Point
 */
@Mod("quatedex")
public class LlamaForge {

    public LlamaForge() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::commonSetup);

        // Needed so the instance @SubscribeEvent methods below receive game-bus events; the mod
        // bus listener only covers commonSetup.
        MinecraftForge.EVENT_BUS.register(this);

        // Register config
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, LlamaForgeConfig.SPEC);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // initialize reads LlamaConfig.gpuBackend, which LlamaForgeConfig.onLoad fills from the
        // spec registered in the constructor.
        QuateDex.initialize();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LlamaCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        QuateDex.onServerStarting();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        QuateDex.onServerStopping();
    }
}
