// Stand-in for the host (NeoForge): the mod being loaded right now.
package net.neoforged.fml;

public final class ModLoadingContext {
    /**
     * One instance is shared by all threads here, while NeoForge keeps one per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        activeContainer = container;
    }
}
