// Stand-in for Minecraft: codecs for JOML vectors, saved as lists of floats.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ExtraCodecs {
    public static final Codec<Vector3f> VECTOR3F = Codec.of(v -> floats(v.x, v.y, v.z),
            tag -> floats(tag, 3).map(f -> new Vector3f(f[0], f[1], f[2])));
    /**
     * Decodes only a list of exactly four numbers, used as given, unlike Minecraft, which also
     * accepts an axis-angle form and normalizes.
     */
    public static final Codec<Quaternionf> QUATERNIONF = Codec.of(q -> floats(q.x, q.y, q.z, q.w),
            tag -> floats(tag, 4).map(f -> new Quaternionf(f[0], f[1], f[2], f[3])));

    private ExtraCodecs() {
    }

    private static Tag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    private static Optional<float[]> floats(Tag tag, int n) {
        if (!(tag instanceof ListTag list) || list.size() != n) return Optional.empty();
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            if (!(list.get(i) instanceof NumericTag number)) return Optional.empty();
            out[i] = number.box().floatValue();
        }
        return Optional.of(out);
    }
}
