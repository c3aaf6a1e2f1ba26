package com.brarira.zarith.physics;

import com.brarira.zarith.core.jolt.ZarithJolt;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.group.BlockGroupEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The one {@link PhysicsSpace} per dimension, created on demand.
 */
public final class LevelPhysics {
    private LevelPhysics() {}

    private static final Map<ServerLevel, PhysicsSpace> SPACES = new IdentityHashMap<>();

    /**
     * Creates the level's space on first use. Returns null when Jolt can't be loaded.
     */
    public static PhysicsSpace get(ServerLevel level) {
        PhysicsSpace space = SPACES.get(level);
        if (space == null) {
            if (!ZarithJolt.load()) {
                return null;
            }
            space = new PhysicsSpace(level.dimension().identifier().toString(), new LevelTerrain(level));
            SPACES.put(level, space);
        }
        return space;
    }

    /** The level's space if one exists, without creating it. */
    public static PhysicsSpace getIfPresent(Level level) {
        return level instanceof ServerLevel server ? SPACES.get(server) : null;
    }

    /**
     * Steps the level's space, if it has one, after dropping bodies of removed groups and driving
     * held groups.
     */
    public static void tick(ServerLevel level) {
        PhysicsSpace space = SPACES.get(level);
        if (space == null) {
            return;
        }
        // Snapshot, because destroying bodies mutates the collection being walked.
        List<PhysicsBody> snapshot = new ArrayList<>(space.bodies());
        for (PhysicsBody body : snapshot) {
            if (body.owner() instanceof BlockGroupEntity group
                    && (group.isRemoved() || group.level() != level)) {
                // The group is gone or in another level: unhook it, keeping its velocities, then
                // destroy its body here.
                group.detachBody(body);
                space.destroyBody(body);
            }
        }
        Grabs.tick(level, space);
        space.step();
    }

    public static void onLevelUnload(ServerLevel level) {
        NearbyEntities.forget(level);
        PhysicsSpace space = SPACES.remove(level);
        if (space != null) {
            space.destroy();
        }
    }

    /** Server stopped: every space goes, along with grabs and links. */
    public static void onServerStopped() {
        for (PhysicsSpace space : SPACES.values()) {
            space.destroy();
        }
        SPACES.clear();
        Grabs.clear();
        Links.clear();
    }
}
