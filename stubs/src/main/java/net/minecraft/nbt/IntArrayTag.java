// Stand-in for the host (Minecraft): an int array in a saved-data tree.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) {
        this.value = value.clone();
    }

    /**
     * A copy here; Minecraft returns the tag's own array, so edits show.
     */
    public int[] getAsIntArray() {
        return value.clone();
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(value);
    }

    @Override
    public String getAsString() {
        return Arrays.toString(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
