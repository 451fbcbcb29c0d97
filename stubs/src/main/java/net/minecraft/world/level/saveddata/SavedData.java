// Stand-in for the host (Minecraft): data a level keeps beside its blocks, written out when dirty.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

public abstract class SavedData {
    private boolean dirty;

    /** Writes this data into [tag] and returns it. */
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** How to make the data: fresh, or read back from a saved tag. */
    public record Factory<T extends SavedData>(
        Supplier<T> constructor,
        BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
        DataFixTypes type
    ) {
    }
}
