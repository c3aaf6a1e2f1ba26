/*
 * Stand-in for the Jolt JNI binding: library start-up. Nothing native is called; the plain Java
 * stand-in needs no allocator, factory or type registry, so these only report success.
 */
package com.github.branelia.joltjni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Jolt {
    private Jolt() {
    }

    public static void registerDefaultAllocator() {
        // no native allocator to register
    }

    public static void installDefaultTraceCallback() {
        // no native trace output to route
    }

    /** @return true: the stand-in has no factory that could fail to be created */
    public static boolean newFactory() {
        return true;
    }

    public static void registerTypes() {
        // no native types to register
    }

    public static String versionString() {
        return "jolt-jni stand-in 6.0.0";
    }

    /** A new direct buffer of {@code numFloats} floats in native byte order. */
    public static FloatBuffer newDirectFloatBuffer(int numFloats) {
        return ByteBuffer.allocateDirect(numFloats * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
