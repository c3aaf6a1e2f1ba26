/*
 * Stand-in for the Jolt JNI binding: a counted reference to a group filter table (plain Java).
 */
package com.github.branelia.joltjni;

public class GroupFilterTableRef extends JoltPhysicsObject {
    private final GroupFilterTable table;

    GroupFilterTableRef(GroupFilterTable table) {
        this.table = table;
    }

    public void disableCollision(int subGroup1, int subGroup2) {
        table.disableCollision(subGroup1, subGroup2);
    }
}
