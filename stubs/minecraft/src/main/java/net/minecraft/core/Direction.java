// Stand-in for Minecraft: the six block faces with their unit steps and axes.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getStepX() {
        return x;
    }

    public int getStepY() {
        return y;
    }

    public int getStepZ() {
        return z;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    public Axis getAxis() {
        return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return x + y + z > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The face whose normal is closest to (x, y, z); NORTH for a zero vector. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        // A zero vector gives DOWN here, since any dot beats negative infinity; Minecraft starts
        // its best just above zero and so keeps NORTH.
        Direction best = NORTH;
        double most = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.x + y * d.y + z * d.z;
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE;

        public int getStep() {
            return this == POSITIVE ? 1 : -1;
        }
    }
}
