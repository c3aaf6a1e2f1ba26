package com.brarira.zarith.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.CellKind;
import com.brarira.zarith.host.Host;
import com.brarira.zarith.host.HostServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * Entity moves against groups as the game makes them: a zombie's move runs through EntityCollisionMixin into
 * SolidCollision. The groups stand still (physics paused); a chasing zombie heads for the player at 0.5 0 12.
 */
class SolidCollisionTest {

    /** A zombie at x y z beside a 6 x height x 6 block of stone from -2.5 0 3, tilted back by degrees, after ticks. */
    private static Mob zombieBy(double degrees, int height, double x, double y, double z, int ticks, boolean chase) throws Exception {
        try (HostServer host = Host.server(line -> {})) {
            BlockGrid grid = new BlockGrid();
            for (int i = 0; i < 36 * height; i++) grid.add(i % 6, i / 36, i / 6 % 6, Blocks.STONE.defaultBlockState(), CellKind.SOLID);
            host.level.addFreshEntity(PhysicsBlockEntity.create(host.level, grid, new Vector3d(-2.5, 0, 3),
                    new Quaternionf().rotationX((float) Math.toRadians(-degrees)), PhysicsBlockEntity.COLLISION));
            host.command("/zarith pause");
            host.player.snapTo(0.5, 0, chase ? 12 : 40, 0, 0);
            Mob zombie = EntityType.ZOMBIE.create(host.level);
            zombie.snapTo(x, y, z, 0, 0);
            host.level.addFreshEntity(zombie);
            host.tick(ticks);
            return zombie;
        }
    }

    @Test
    void aWalkerClimbsAWalkableSlope() throws Exception {
        Mob zombie = zombieBy(30, 1, 0.5, 0, 0.5, 40, true);
        assertTrue(zombie.getY() > 1.5 && zombie.getZ() > 3.5, zombie.toString()); // up the 30 degree plate
    }

    @Test
    void aFallOntoASteepFaceSlidesDownIt() throws Exception {
        Mob zombie = zombieBy(60, 1, 0.5, 8, 4.2, 30, false);
        assertEquals(0, zombie.getY(), 1e-6); // down on the ground
        assertTrue(zombie.getZ() < 2.2, zombie.toString()); // pushed off the face's foot, towards -z
    }

    @Test
    void aWallOfCellsStopsAWalker() throws Exception {
        Mob zombie = zombieBy(0, 3, 0.5, 0, 1, 60, true);
        assertEquals(2.7, zombie.getZ(), 1e-6); // against the wall's face at z 3, half its width away
        assertEquals(0, zombie.getY(), 1e-6); // too high to hop onto
    }
}
