// Stand-in for Minecraft's BlockGetter: block states, block entities and fluids by position, and ray clips.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The first block (or fluid, if asked) shape the segment meets, walking the block spaces it crosses. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 d = to.subtract(from);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z));
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tx = next(from.x, d.x, pos.getX()), ty = next(from.y, d.y, pos.getY()), tz = next(from.z, d.z, pos.getZ());
        double ux = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), uy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y),
                uz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        while (true) {
            BlockState state = getBlockState(pos);
            BlockHitResult hit = context.getBlockShape(state, this, pos).clip(from, to, pos);
            if (hit == null && context.fluid() && !state.getFluidState().isEmpty()) {
                // A fluid counts as a full block here, and only when the block shape misses;
                // Minecraft clips the fluid's own shape and keeps the nearer of the two hits.
                hit = net.minecraft.world.phys.shapes.Shapes.block().clip(from, to, pos);
            }
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) {
                pos.set(pos.getX() + sx, pos.getY(), pos.getZ());
                tx += ux;
            } else if (t == ty) {
                pos.set(pos.getX(), pos.getY() + sy, pos.getZ());
                ty += uy;
            } else {
                pos.set(pos.getX(), pos.getY(), pos.getZ() + sz);
                tz += uz;
            }
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(-d.x, -d.y, -d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    /** The segment parameter (0..1) where it crosses into the next block space along one axis. */
    private static double next(double start, double delta, int cell) {
        if (delta == 0) return Double.MAX_VALUE;
        return ((delta > 0 ? cell + 1 : cell) - start) / delta;
    }
}
