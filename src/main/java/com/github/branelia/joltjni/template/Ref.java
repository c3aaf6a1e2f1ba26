/*
 * Serves as the base for Java handles to reference-counted native instances. Subclasses set ptr to
 * the managed target and supply getPtr and toRef; targetVa resolves the native address of that
 * target through the base class, checking that a target and a nonzero address are both present.
 */
package com.github.branelia.joltjni.template;

import com.github.branelia.joltjni.JoltPhysicsObject;

/**
 * Java API to Jolt Physics' Ref template.
 */
abstract public class Ref extends JoltPhysicsObject {
    // *************************************************************************
    // fields

    /**
     * reference to the instance that this Ref manages
     */
    protected RefTarget ptr;
    // *************************************************************************
    // constructors

    /**
     * A protected constructor.
     */
    protected Ref() {
    }
    // *************************************************************************
    // new methods exposed

    /**
     * Access the managed instance.
     *
     * @return a reference to the managed instance (not null)
     * @see #toRef()
     */
    abstract public RefTarget getPtr();

    /**
     * Generate a new {@code Ref} that manages the same instance.
     *
     * @return a new {@code Ref}
     * @see #getPtr()
     */
    abstract public Ref toRef();

    /**
     * Compute the virtual address of the managed C++ instance.
     *
     * @return the virtual address (not zero)
     */
    @Override
    public final long targetVa() {
        // ptr is checked before the address lookup, and the result after it; both checks run only
        // when assertions are enabled, so with assertions off a missing target is not caught here.
        assert ptr != null;
        long result = targetVaOrZero();
        assert result != 0L;
        return result;
    }
}
