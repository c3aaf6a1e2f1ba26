package com.github.branelia.joltjni.vhacd;

/**
 * Java equivalent of the VHACD::IVHACD::IUserCallback interface.
 */
public interface ProgressListener {
    // *************************************************************************
    // new methods exposed

    /**
     * Callback invoked to report the progress of an ongoing voxelization or
     * convex decomposition.
     *
     * @param overallProgress fraction overall progress: 0 to 1
     * @param stageProgress fraction progress in current stage: 0 to 1
     * @param operationProgress fraction progress in current operation: 0 to 1
     * @param stage description of the current stage
     * @param operation description of the current operation
     */
    void update(double overallProgress, double stageProgress,
            double operationProgress, String stage, String operation);
}
