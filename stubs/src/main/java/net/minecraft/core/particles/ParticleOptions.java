// Stand-in for the host (Minecraft): a particle and its settings, as a level sends it to clients.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
