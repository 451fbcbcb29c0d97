// Stand-in for the host (Minecraft): what owns synced data.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
}
