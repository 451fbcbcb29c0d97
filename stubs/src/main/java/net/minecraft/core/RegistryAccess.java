// Stand-in for the host (Minecraft): a level's access to the registries, handed to (de)serialisers.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
