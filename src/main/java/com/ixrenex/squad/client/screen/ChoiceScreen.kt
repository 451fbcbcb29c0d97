/*
 * A minimal screen of text lines above a centred column of buttons, each running its action.
 * Handlers build it, and some later call update to replace the lines and buttons in place. The
 * scroll offset selects which lines are drawn and is kept in range on update and on wheel events.
 */
package com.ixrenex.squad.client.screen

import com.ixrenex.squad.client.ScrollScreen
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.network.chat.Component

/**
 * The plain screen the client handlers open: a few lines of text and a column of buttons, each
 * running its action. The wheel scrolls the lines; [update] replaces both and rebuilds.
 */
class ChoiceScreen(
    title: String,
    private var lines: List<String>,
    private var choices: List<Pair<String, () -> Unit>>,
    /** What the screen shows, for a handler that refreshes an open screen in place. */
    val key: Any? = null,
) : ScrollScreen(Component.literal(title)) {
    /**
     * Index of the first line shown.
     */
    private var scroll = 0

    fun update(lines: List<String>, choices: List<Pair<String, () -> Unit>>) {
        this.lines = lines
        this.choices = choices
        // Keeps scroll within the new list, so a shorter list does not start past its end.
        scroll = scroll.coerceIn(0, maxOf(0, lines.size - 1))
        rebuildWidgets()
    }

    override fun init() {
        // Buttons start below the shown lines: 3 lines put them at 24 + 33 + 8 = 65, and 8 or more
        // lines at 120. Each button is 200 wide, centred and 22 pixels below the last.
        val top = TOP + minOf(lines.size, VISIBLE_LINES) * LINE_HEIGHT + 8
        choices.forEachIndexed { index, (label, action) ->
            addRenderableWidget(Button.builder(Component.literal(label)) { action() }.bounds(width / 2 - 100, top + index * 22, 200, 20).build())
        }
    }

    /**
     * Always consumes the wheel. Turning it up lowers scroll towards the first line, and the cap
     * keeps the last page full: 12 lines allow scroll from 0 to 4.
     */
    override fun onScroll(mouseX: Double, mouseY: Double, amount: Double): Boolean? = true.also {
        scroll = (scroll - amount.toInt()).coerceIn(0, maxOf(0, lines.size - VISIBLE_LINES))
    }

    override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        g.drawCenteredString(font, title, width / 2, TOP - 14, 0xFFFFFF)
        // Each line is cut to the screen width minus 20.
        lines.drop(scroll).take(VISIBLE_LINES).forEachIndexed { row, line ->
            g.drawString(font, font.plainSubstrByWidth(line, width - 20), 10, TOP + row * LINE_HEIGHT, 0xDDDDDD)
        }
        super.render(g, mouseX, mouseY, partialTick)
    }

    /**
     * A single-player game keeps running while this screen is open.
     */
    override fun isPauseScreen() = false

    private companion object {
        /**
         * Layout in GUI pixels: the top of the text and the line spacing, plus the number of lines
         * shown at once.
         */
        const val TOP = 24
        const val LINE_HEIGHT = 11
        const val VISIBLE_LINES = 8
    }
}
