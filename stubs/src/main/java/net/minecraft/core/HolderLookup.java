// Stand-in for the host (Minecraft): lookups of registry holders, handed to (de)serialisers.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the lookups of all registries; the host's holds none the mod reads. */
    interface Provider {
    }
}
