/*
 * Stand-in for the Jolt JNI binding: a body's collision group (filter, group and sub-group),
 * stored only.
 */
package com.github.branelia.joltjni;

public class CollisionGroup {
    /** Jolt's invalid group and sub-group id (0xffffffff). */
    private static final int INVALID = -1;

    private final GroupFilterTableRef filter;
    private final int groupId;
    private final int subGroupId;

    /** No group: collides with everything. */
    public CollisionGroup() {
        this(null, INVALID, INVALID);
    }

    public CollisionGroup(GroupFilterTableRef filter, int groupId, int subGroupId) {
        this.filter = filter;
        this.groupId = groupId;
        this.subGroupId = subGroupId;
    }
}
