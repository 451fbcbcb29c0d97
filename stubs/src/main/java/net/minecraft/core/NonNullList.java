// Stand-in for the host (Minecraft): a list of fixed size whose slots are never null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Here clear() throws on a non-empty list; Minecraft's refills slots with the fill value.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> slots;

    private NonNullList(List<E> slots) {
        this.slots = slots;
    }

    /** [size] slots, each holding [fill]. */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, Objects.requireNonNull(fill))));
    }

    @Override
    public E get(int index) {
        return slots.get(index);
    }

    @Override
    public E set(int index, E value) {
        return slots.set(index, Objects.requireNonNull(value));
    }

    @Override
    public int size() {
        return slots.size();
    }
}
