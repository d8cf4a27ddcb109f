/* Stand-in for Minecraft's HoverEvent. */
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {
    public enum Action {
        /** Show a text. */
        f_130831_
    }
}
