// Stand-in for the host (Minecraft): the kinds of data that are upgraded on load; the host upgrades none.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
