// Stand-in for the host (Minecraft): a piece of text shown to players.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static Component empty() {
        return new MutableComponent("");
    }
}
