/*
 * Stand-in for the Jolt JNI binding: which object layers collide, stored only (no collision here).
 */
package com.github.branelia.joltjni;

public class ObjectLayerPairFilterTable {
    private final boolean[][] collides;

    public ObjectLayerPairFilterTable(int numObjectLayers) {
        this.collides = new boolean[numObjectLayers][numObjectLayers];
    }

    public void enableCollision(int layer1, int layer2) {
        collides[layer1][layer2] = true;
    }
}
