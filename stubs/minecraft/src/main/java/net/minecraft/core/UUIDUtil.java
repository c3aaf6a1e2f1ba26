// Stand-in for Minecraft: a UUID as four ints (most significant first) and back.
package net.minecraft.core;

import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
