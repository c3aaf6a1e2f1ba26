/*
 * Stand-in for the Jolt JNI binding: the base of wrapped objects. Plain Java: it only keeps the
 * optional address and freeing action that the first commit's template/streamutils/vhacd code set.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.ConstJoltPhysicsObject;

public class JoltPhysicsObject implements AutoCloseable, ConstJoltPhysicsObject {
    /** Held only so that a contained object keeps its container reachable. */
    private final JoltPhysicsObject container;
    /** The assigned address, or 0 when none is assigned (every plain Java stand-in object). */
    private long virtualAddress;
    /** Run once by {@link #close()} when this object owns what the address points to. */
    private Runnable freeingAction;

    protected JoltPhysicsObject() {
        this.container = null;
    }

    protected JoltPhysicsObject(JoltPhysicsObject container, long virtualAddress) {
        this.container = container;
        this.virtualAddress = virtualAddress;
    }

    /** Assigns an address; a non-null action makes this object its owner. */
    protected final void setVirtualAddress(long virtualAddress, Runnable freeingAction) {
        this.virtualAddress = virtualAddress;
        this.freeingAction = freeingAction;
    }

    /** The assigned address, 0 if none. */
    public final long va() {
        return virtualAddress;
    }

    /** The address of the object this one stands for: its own, unless a subclass says otherwise. */
    public long targetVa() {
        return targetVaOrZero();
    }

    /**
     * The assigned address, or 0 when none is assigned. It never calls {@link #targetVa()}, so a
     * subclass may define targetVa() through it (as template/Ref does).
     */
    public final long targetVaOrZero() {
        return virtualAddress;
    }

    /** Runs the freeing action once, if this object owns one, and forgets the address. */
    @Override
    public void close() {
        Runnable action = freeingAction;
        if (action != null) {
            freeingAction = null;
            virtualAddress = 0L;
            action.run();
        }
    }
}
