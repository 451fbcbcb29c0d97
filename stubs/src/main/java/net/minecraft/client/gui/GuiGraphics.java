// Stand-in for the host (Minecraft client): draws on the screen; here each drawing is recorded as a line of text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    /** What was drawn, one line per call, in order. */
    public List<String> drawn() {
        return drawn;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.add(String.format("text (%d,%d) #%06X %s", x, y, color & 0xFFFFFF, text));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text.getString()) / 2, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill (%d,%d)-(%d,%d) #%08X", x1, y1, x2, y2, color));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) drawn.add(String.format("tooltip (%d,%d) %s", x, y, line.getString()));
    }
}
