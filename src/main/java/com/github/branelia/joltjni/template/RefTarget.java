package com.github.branelia.joltjni.template;

/**
 * Java interface to Jolt Physics' RefTarget template, for reference-counted
 * instances.
 *
 * @see #toRef()
 */
public interface RefTarget {
    // *************************************************************************
    // new methods exposed

    /**
     * Read the reference count.
     *
     * @return the count
     */
    int getRefCount();

    /**
     * Indicate that the instance is embedded within its container and should
     * therefore never be deleted.
     */
    void setEmbedded();

    /**
     * Generate a new {@code Ref} that manages this instance.
     *
     * @return a new {@code Ref} (not null)
     */
    Ref toRef();
}
