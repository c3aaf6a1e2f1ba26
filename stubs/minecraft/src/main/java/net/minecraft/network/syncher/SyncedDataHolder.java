// Stand-in for Minecraft: what owns a SynchedEntityData (an entity) and hears of changed values.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
