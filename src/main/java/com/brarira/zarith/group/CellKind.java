package com.brarira.zarith.group;

/**
 * How a cell of a block group takes part in physics.
 *
 * <ul>
 *   <li>{@link #SOLID}: collides and has mass, the default.
 *   <li>{@link #SOFT}: has mass but doesn't collide.
 *   <li>{@link #LOOSE}: neither collides nor has mass.
 * </ul>
 */
public enum CellKind {
    SOLID,
    SOFT,
    LOOSE;

    private static final CellKind[] VALUES = values();

    public static CellKind byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : LOOSE;
    }

    /** Whether this cell is part of the solid hull used for collision. */
    public boolean collides() {
        return this == SOLID;
    }

    /** Whether this cell contributes mass. LOOSE cells do not. */
    public boolean hasMass() {
        return this != LOOSE;
    }
}
