// Stand-in for the host (Minecraft client): the client, with its current screen; no window or renderer.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    /** The screen shown, or null when the player is in the world. */
    public Screen screen;
    /** The local player; the example host sets it to the player whose client it shows. */
    public Player player;
    private final int width = 427;
    private final int height = 240;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, width, height);
    }

    /** Runs a task on the client thread; the stand-in has one thread, so it runs at once. */
    public void execute(Runnable task) {
        task.run();
    }

    /** The host's side: one client tick. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** The host's side: draws the current screen and returns what was drawn. */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics();
        if (screen != null) screen.render(graphics, -1, -1, 0.0f);
        return graphics;
    }
}
