/* Stand-in for Forge's ServerStoppingEvent: posted when the server stops. */
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
