/* Stand-in for Forge's ModConfigEvent: posted on the mod bus when a config of the mod is loaded. */
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
}
