/*
 * Stand-in for the Jolt JNI binding: a thread-pool job system, a plain holder of its sizes (no
 * threads are started).
 */
package com.github.branelia.joltjni;

public class JobSystemThreadPool implements JobSystem {
    private final int maxJobs;
    private final int maxBarriers;
    private final int numThreads;

    public JobSystemThreadPool(int maxJobs, int maxBarriers, int numThreads) {
        this.maxJobs = maxJobs;
        this.maxBarriers = maxBarriers;
        this.numThreads = numThreads;
    }
}
