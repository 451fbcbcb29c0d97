// Stand-in for the host (Minecraft): a level's saved data by name; save() writes the dirty ones
// to tags, which a later computeIfAbsent of a name not held reads back.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    /** The written files, by name. */
    private final Map<String, CompoundTag> files = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /** The data held under [name], read from its file or made fresh when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    /** The data held under [name], read from its file when not held; null when there is neither. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData held = cache.get(name);
        if (held == null) {
            CompoundTag file = files.get(name);
            if (file == null) return null;
            // The factory's data-fix type goes unused here, while Minecraft first upgrades old
            // tags with it.
            held = factory.deserializer().apply(file.getCompound("data").copy(), registries);
            cache.put(name, held);
        }
        return (T) held;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty data to its file and marks it clean. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag file = new CompoundTag();
            file.put("data", data.save(new CompoundTag(), registries));
            files.put(name, file);
            data.setDirty(false);
        });
    }

    /** Lets go of the held data, so the next access reads the files back. */
    public void close() {
        save();
        cache.clear();
    }
}
