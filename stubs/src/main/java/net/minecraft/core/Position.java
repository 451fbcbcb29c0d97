// Stand-in for the host (Minecraft): a point in the world given by three doubles.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
