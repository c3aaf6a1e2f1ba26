// Stand-in for Minecraft: names one synced value of an entity class (ids count up the class chain).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
