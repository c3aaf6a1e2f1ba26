/*
 * Stand-in for the Jolt JNI binding: the object-layer versus broad-phase-layer filter, a holder of
 * the tables it is built from.
 */
package com.github.branelia.joltjni;

public class ObjectVsBroadPhaseLayerFilterTable {
    private final BroadPhaseLayerInterfaceTable layerMap;
    private final ObjectLayerPairFilterTable pairFilter;
    private final int numBroadPhaseLayers;
    private final int numObjectLayers;

    public ObjectVsBroadPhaseLayerFilterTable(BroadPhaseLayerInterfaceTable layerMap, int numBroadPhaseLayers,
                                              ObjectLayerPairFilterTable pairFilter, int numObjectLayers) {
        this.layerMap = layerMap;
        this.numBroadPhaseLayers = numBroadPhaseLayers;
        this.pairFilter = pairFilter;
        this.numObjectLayers = numObjectLayers;
    }
}
