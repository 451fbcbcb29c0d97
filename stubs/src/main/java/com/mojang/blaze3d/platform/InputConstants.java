// Stand-in for the host (Minecraft client): the keyboard's key codes (GLFW's) that the mod's keys are bound to.
package com.mojang.blaze3d.platform;

/**
 * Holds only five key codes, unlike Minecraft's full GLFW key table.
 */
public final class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_J = 74;
    public static final int KEY_N = 78;
    public static final int KEY_R = 82;

    private InputConstants() {
    }
}
