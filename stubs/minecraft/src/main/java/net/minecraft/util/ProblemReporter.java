// Stand-in for Minecraft: where loaders of saved data report what they could not read.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
