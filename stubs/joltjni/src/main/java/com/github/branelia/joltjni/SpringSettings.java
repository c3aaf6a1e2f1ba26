/*
 * Stand-in for the Jolt JNI binding: a spring given by frequency or stiffness, plus damping;
 * stored, with chainable setters.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.enumerate.ESpringMode;

public class SpringSettings {
    private ESpringMode mode = ESpringMode.FrequencyAndDamping;
    /** Frequency (Hz) or stiffness (N/m), as the mode says; Jolt keeps them in one field. */
    private float frequencyOrStiffness;
    private float damping;

    SpringSettings() {
    }

    public SpringSettings setMode(ESpringMode mode) {
        this.mode = mode;
        return this;
    }

    public SpringSettings setFrequency(float frequency) {
        this.frequencyOrStiffness = frequency;
        return this;
    }

    public SpringSettings setStiffness(float stiffness) {
        this.frequencyOrStiffness = stiffness;
        return this;
    }

    public SpringSettings setDamping(float damping) {
        this.damping = damping;
        return this;
    }
}
