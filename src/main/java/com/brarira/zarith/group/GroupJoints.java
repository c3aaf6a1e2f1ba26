package com.brarira.zarith.group;

import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsJoint;
import com.brarira.zarith.core.physics.PhysicsSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * A shape's joints to other shapes or to the world. The links are saved with the shape and
 * built into live {@link PhysicsJoint}s once the bodies are up.
 */
public final class GroupJoints {

    /** How long a link waits before trying to wake again, when its body wouldn't come up. */
    private static final int RETRY_TICKS = 20;

    private final BlockGroupEntity holder;

    /** One joint to another shape, or to the world. */
    public static final class Link {

        final BlockGroupEntity holder;

        /** The linked shape, or {@code null} for a constraint against the world. */
        public final UUID other;

        /** The settings the joint is built from. */
        public final JointSettings settings;

        PhysicsJoint joint;
        int retryAt;

        Link(BlockGroupEntity holder, UUID other, JointSettings settings) {
            this.holder = holder;
            this.other = other;
            this.settings = settings;
        }

        /** The live joint, or {@code null} if it isn't built or was destroyed. */
        public PhysicsJoint joint() {
            return joint != null && !joint.isDestroyed() ? joint : null;
        }
    }

    private final List<Link> links = new ArrayList<>(0);

    GroupJoints(BlockGroupEntity holder) {
        this.holder = holder;
    }

    public List<Link> links() {
        return Collections.unmodifiableList(links);
    }

    public boolean isEmpty() {
        return links.isEmpty();
    }

    /** Records a link with a copy of the settings and returns it. */
    Link add(UUID other, JointSettings settings) {
        Link link = new Link(holder, other, settings.copy());
        links.add(link);
        return link;
    }

    /**
     * Builds every link whose joint is missing. A link that names another shape waits until that
     * shape has a live body; one that couldn't be built retries after a second.
     */
    void tick(ServerLevel level, PhysicsSpace space, PhysicsBody body) {
        for (Link link : links) {
            if (link.joint() != null) continue;
            link.joint = null;
            if (holder.tickCount < link.retryAt) continue;

            PhysicsBody otherBody = null;
            if (link.other != null) {
                if (!(level.getEntity(link.other) instanceof BlockGroupEntity other)
                        || other.isRemoved()) {
                    // The linked shape isn't loaded or is gone: try again later.
                    link.retryAt = holder.tickCount + RETRY_TICKS;
                    continue;
                }
                otherBody = other.ensureBody(level);
                if (otherBody == null) {
                    // The other shape has no body yet: try again later.
                    link.retryAt = holder.tickCount + RETRY_TICKS;
                    continue;
                }
            }
            link.joint = space.createJoint(body, otherBody, link.settings);
            if (link.joint == null) {
                link.retryAt = holder.tickCount + RETRY_TICKS;
            } else {
                link.joint.setOwner(link);
                // Keep the length limit as the space resolved it.
                link.settings.maxLength = link.joint.settings().maxLength;
            }
        }
    }

    /** Snips every joint on both sides. Returns how many links were removed. */
    int clear(PhysicsBody body) {
        int count = links.size();
        for (Link link : links) {
            if (link.joint() != null) link.joint.destroy();
        }
        links.clear();
        if (body != null) {
            // Joints owned by the other end's links: drop those links too.
            for (PhysicsJoint joint : new ArrayList<>(body.joints())) {
                if (joint.owner() instanceof Link link
                        && link.holder != holder
                        && link.holder.joints.links.remove(link)) count++;
                joint.destroy();
            }
        }
        return count;
    }

    ListTag save() {
        ListTag list = new ListTag();
        for (Link link : links) {
            CompoundTag tag = new CompoundTag();
            if (link.other != null) {
                tag.putLongArray("Other", new long[]{link.other.getMostSignificantBits(),
                        link.other.getLeastSignificantBits()});
            }
            JointSettings s = link.settings;
            tag.putString("Kind", s.kind.name());
            tag.putLongArray("Data", bits(s.anchorA.x, s.anchorA.y, s.anchorA.z, s.anchorB.x,
                    s.anchorB.y, s.anchorB.z, s.axisA.x, s.axisA.y, s.axisA.z, s.axisB.x,
                    s.axisB.y, s.axisB.z, s.minLength, s.maxLength, s.frequency, s.damping,
                    s.motorSpeed, s.motorTorque, s.collide ? 1.0 : 0.0));
            list.add(tag);
        }
        return list;
    }

    void load(ListTag list) {
        links.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            long[] other = tag.getLongArray("Other").orElse(new long[0]);
            double[] d = numbers(tag.getLongArray("Data").orElse(new long[0]), 19);
            JointSettings s;
            try {
                s = JointSettings.of(JointSettings.Kind.valueOf(
                        tag.getStringOr("Kind", "BALL").toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                continue; // an unknown kind: skip the link
            }
            s.anchors(d[0], d[1], d[2], d[3], d[4], d[5]);
            s.axisA.set((float) d[6], (float) d[7], (float) d[8]);
            s.axisB.set((float) d[9], (float) d[10], (float) d[11]);
            s.length((float) d[12], (float) d[13]);
            s.spring((float) d[14], (float) d[15]);
            s.motor((float) d[16], (float) d[17]);
            s.collide = d[18] != 0;
            links.add(new Link(holder, other.length == 2
                    ? new UUID(other[0], other[1]) : null, s));
        }
    }

    static long[] bits(double... values) {
        long[] out = new long[values.length];
        for (int i = 0; i < values.length; i++) out[i] = Double.doubleToLongBits(values[i]);
        return out;
    }

    static double[] numbers(long[] bits, int count) {
        double[] out = new double[count];
        for (int i = 0; i < count && i < bits.length; i++) {
            double v = Double.longBitsToDouble(bits[i]);
            out[i] = Double.isFinite(v) ? v : 0.0;
        }
        return out;
    }
}
