/* Stand-in for Minecraft's Component: a chat text with its style and siblings. */
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** A literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** An empty text. */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** The plain text, siblings included. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
