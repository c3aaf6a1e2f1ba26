/*
 * Stand-in for the Jolt JNI binding: the object-layer to broad-phase-layer map, stored only.
 */
package com.github.branelia.joltjni;

public class BroadPhaseLayerInterfaceTable {
    private final int[] broadPhaseLayerOf;
    private final int numBroadPhaseLayers;

    public BroadPhaseLayerInterfaceTable(int numObjectLayers, int numBroadPhaseLayers) {
        this.broadPhaseLayerOf = new int[numObjectLayers];
        this.numBroadPhaseLayers = numBroadPhaseLayers;
    }

    public void mapObjectToBroadPhaseLayer(int objectLayer, int broadPhaseLayer) {
        broadPhaseLayerOf[objectLayer] = broadPhaseLayer;
    }
}
