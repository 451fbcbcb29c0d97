// Stand-in for the host (Minecraft): a kind of fluid, told apart by name and tags.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    public static final Fluid EMPTY = new Fluid("empty", Set.of());
    public static final Fluid WATER = new Fluid("water", Set.of(net.minecraft.tags.FluidTags.WATER));

    private final String name;
    private final Set<TagKey<Fluid>> tags;

    private Fluid(String name, Set<TagKey<Fluid>> tags) {
        this.name = name;
        this.tags = tags;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    public FluidState defaultFluidState() {
        return new FluidState(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
