/*
 * Stand-in for the Jolt JNI binding: a scratch allocator of a given size, a plain holder.
 */
package com.github.branelia.joltjni;

public class TempAllocatorImpl implements TempAllocator {
    private final int numBytes;

    public TempAllocatorImpl(int numBytes) {
        this.numBytes = numBytes;
    }
}
