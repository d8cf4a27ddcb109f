/* Stand-in for Forge's ServerStartingEvent: posted when the server starts. */
package net.minecraftforge.event.server;

public class ServerStartingEvent {
}
