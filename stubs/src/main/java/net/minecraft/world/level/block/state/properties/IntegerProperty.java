// Stand-in for the host (Minecraft): a block state property holding a whole number in a range.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();

    protected IntegerProperty(String name, int min, int max) {
        super(name);
        // The range is not checked, so max below min leaves no values, whereas Minecraft throws
        // when min is below 0 or max is not above min.
        for (int value = min; value <= max; value++) values.add(value);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public Collection<Integer> getPossibleValues() {
        return values;
    }
}
