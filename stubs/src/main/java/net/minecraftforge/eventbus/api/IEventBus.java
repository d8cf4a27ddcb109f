/* Stand-in for Forge's IEventBus. */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the @SubscribeEvent methods of an instance, or the static ones of a Class. */
    void register(Object target);

    /** Adds a listener of the event type that is the consumer's type argument. */
    <T> void addListener(Consumer<T> listener);

    /** Hands the event to every listener whose event type it is an instance of. */
    void post(Object event);
}
