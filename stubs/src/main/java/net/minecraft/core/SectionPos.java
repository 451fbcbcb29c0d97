// Stand-in for the host (Minecraft): block coordinates to 16-block chunk section coordinates.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
