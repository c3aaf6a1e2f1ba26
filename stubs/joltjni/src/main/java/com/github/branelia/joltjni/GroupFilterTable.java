/*
 * Stand-in for the Jolt JNI binding: which sub-groups of a group collide (all, until disabled);
 * stored only, as there is no collision here.
 */
package com.github.branelia.joltjni;

public class GroupFilterTable {
    private final boolean[][] disabled;

    public GroupFilterTable(int numSubGroups) {
        this.disabled = new boolean[numSubGroups][numSubGroups];
    }

    public GroupFilterTableRef toRef() {
        return new GroupFilterTableRef(this);
    }

    void disableCollision(int subGroup1, int subGroup2) {
        disabled[subGroup1][subGroup2] = true;
        disabled[subGroup2][subGroup1] = true;
    }
}
