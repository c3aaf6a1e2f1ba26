package com.brarira.zarith.physics;

import com.brarira.zarith.group.BlockGroupEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Iterator;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Arrows stuck in a block group. Each pinned arrow keeps a spot and a direction in the group's local
 * frame, and every rendered frame the arrow entity is placed at the group's render pose carried onto
 * that spot, oriented along that direction.
 *
 * <p>Arrows whose group was removed from under them are handed back their motion on the next frame.
 */
public final class ArrowPins {
    private ArrowPins() {}

    private static final class Pin {
        final int groupId;
        final Vector3f local;
        final Vector3f dir;
        boolean seen;

        Pin(int groupId, Vector3f local, Vector3f dir) {
            this.groupId = groupId;
            this.local = local;
            this.dir = dir;
        }
    }

    /** Arrow id -> the group it's stuck to and where. */
    private static final Int2ObjectOpenHashMap<Pin> PINS = new Int2ObjectOpenHashMap<>();
    /** Arrow id -> the motion it gets back when released. */
    private static final Int2ObjectOpenHashMap<Vec3> RELEASES = new Int2ObjectOpenHashMap<>();
    private static Level pinnedLevel;

    public static void pin(int arrowId, int groupId, Vector3f local, Vector3f dir) {
        PINS.put(arrowId, new Pin(groupId, local, dir));
        RELEASES.remove(arrowId);
    }

    /** Unpins the arrow; with a motion, the arrow is released with it on the next frame. */
    public static void release(int arrowId, Vec3 velocity) {
        PINS.remove(arrowId);
        if (velocity != null) {
            RELEASES.put(arrowId, velocity);
        }
    }

    /** Once per rendered frame: applies pending releases and places every pinned arrow. */
    public static void place(Level level, float partial) {
        if (level != pinnedLevel) {
            pinnedLevel = level;
            PINS.clear();
            RELEASES.clear();
        }
        if (level == null) {
            return;
        }
        if (!RELEASES.isEmpty()) {
            for (Int2ObjectMap.Entry<Vec3> release : RELEASES.int2ObjectEntrySet()) {
                if (level.getEntity(release.getIntKey()) instanceof StuckArrow arrow) {
                    arrow.zarith$release(release.getValue());
                }
            }
            RELEASES.clear();
        }
        if (PINS.isEmpty()) {
            return;
        }

        Vector3d center = new Vector3d();
        Quaternionf rotation = new Quaternionf();
        ObjectIterator<Int2ObjectMap.Entry<Pin>> it = PINS.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Int2ObjectMap.Entry<Pin> entry = it.next();
            Pin pin = entry.getValue();
            Entity arrow = level.getEntity(entry.getIntKey());
            Entity holder = level.getEntity(pin.groupId);
            boolean healthy = holder instanceof BlockGroupEntity group && !group.isRemoved()
                    && (arrow != null || !pin.seen);
            if (!healthy) {
                it.remove();
                continue;
            }
            // The arrow hasn't shown up yet; keep the pin until it does.
            if (arrow == null) {
                continue;
            }
            if (arrow instanceof StuckArrow stuck) {
                if (!pin.seen) {
                    stuck.zarith$pin();
                }
                stuck.zarith$setHolder((BlockGroupEntity) holder);
            }
            pin.seen = true;
            ((BlockGroupEntity) holder).renderPose(partial, center, rotation);
            place(arrow, center, rotation, pin.local, pin.dir);
        }
    }

    /**
     * Puts the arrow where it would meet the given group pose: {@code local} carried through the
     * rotation on top of {@code center}, oriented along {@code dir} carried the same way.
     */
    public static void place(Entity arrow, Vector3d center, Quaternionf rotation, Vector3f local, Vector3f dir) {
        Vector3f at = rotation.transform(new Vector3f(local));
        Vector3f heading = rotation.transform(new Vector3f(dir));
        float flat = Mth.sqrt(heading.x * heading.x + heading.z * heading.z);
        arrow.setPos(
                center.x + at.x,
                center.y + at.y,
                center.z + at.z);
        // Vanilla yaw/pitch convention, the inverse of heading(Entity).
        arrow.setYRot((float) (Mth.atan2(heading.x, heading.z) * Mth.RAD_TO_DEG));
        arrow.setXRot((float) (Mth.atan2(heading.y, flat) * Mth.RAD_TO_DEG));
        arrow.setOldPosAndRot();
    }

    /** The direction an entity's yaw/pitch faces, in the same convention {@link #place} writes. */
    public static Vector3f heading(Entity arrow) {
        float yaw = arrow.getYRot() * (float) (Math.PI / 180.0);
        float pitch = arrow.getXRot() * (float) (Math.PI / 180.0);
        float flat = Mth.cos(pitch);
        return new Vector3f(Mth.sin(yaw) * flat, Mth.sin(pitch), Mth.cos(yaw) * flat);
    }
}
