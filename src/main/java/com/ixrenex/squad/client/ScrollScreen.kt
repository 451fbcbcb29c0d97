/*
 * Passes the mouse-wheel event through onScroll with only its vertical amount, so subclasses
 * override one hook.
 */
package com.ixrenex.squad.client

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * A screen that takes the mouse wheel through one hook, whatever form the game's scroll callback
 * has. [onScroll] gets the vertical amount, positive when the wheel turns up; null leaves the
 * event to the screen's own handling.
 */
abstract class ScrollScreen(title: Component) : Screen(title) {
    open fun onScroll(mouseX: Double, mouseY: Double, amount: Double): Boolean? = null

    /**
     * Horizontal scroll is dropped; a null from onScroll falls back to Screen's own handling.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean =
        onScroll(mouseX, mouseY, scrollY) ?: super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
}
