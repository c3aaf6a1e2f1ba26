/*
 * Stand-in for the Jolt JNI binding: the world. update() integrates every added, active, dynamic
 * body in plain Java; there is no collision detection, no constraint solving and no wheel casts.
 */
package com.github.branelia.joltjni;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

public class PhysicsSystem {
    /** Bodies by id, in creation order (so updates are deterministic). */
    final Map<Integer, Body> bodies = new LinkedHashMap<>();
    private int nextBodyId;
    int maxBodies;
    private final BodyInterface bodyInterface = new BodyInterface(this);
    private PhysicsSettings settings = new PhysicsSettings();
    private final Vector3d gravity = new Vector3d(0, -9.81, 0);
    /** Added constraints: counted and kept, not solved. */
    private final List<Constraint> constraints = new ArrayList<>();
    /** Added step listeners: kept (the stand-in runs no vehicle simulation). */
    private final List<VehicleStepListener> stepListeners = new ArrayList<>();
    private BroadPhaseLayerInterfaceTable layerMap;
    private ObjectVsBroadPhaseLayerFilterTable objectVsBroadPhaseFilter;
    private ObjectLayerPairFilterTable objectPairFilter;

    public PhysicsSystem() {
    }

    /** Sizes and layer filters; only the body limit has an effect here (createBody refuses past it). */
    public void init(int maxBodies, int numBodyMutexes, int maxBodyPairs, int maxContactConstraints,
                     BroadPhaseLayerInterfaceTable layerMap, ObjectVsBroadPhaseLayerFilterTable objectVsBroadPhaseFilter,
                     ObjectLayerPairFilterTable objectPairFilter) {
        this.maxBodies = maxBodies;
        this.layerMap = layerMap;
        this.objectVsBroadPhaseFilter = objectVsBroadPhaseFilter;
        this.objectPairFilter = objectPairFilter;
    }

    public BodyInterface getBodyInterfaceNoLock() {
        return bodyInterface;
    }

    /** A copy of the current settings. */
    public PhysicsSettings getPhysicsSettings() {
        return new PhysicsSettings(settings);
    }

    public void setPhysicsSettings(PhysicsSettings settings) {
        this.settings = new PhysicsSettings(settings);
    }

    public void setGravity(float x, float y, float z) {
        gravity.set(x, y, z);
    }

    public void addConstraint(TwoBodyConstraintRef constraint) {
        constraints.add(constraint.getPtr());
    }

    public void addConstraint(VehicleConstraintRef constraint) {
        constraints.add(constraint.getPtr());
    }

    public void removeConstraint(Constraint constraint) {
        constraints.remove(constraint);
    }

    public void addStepListener(VehicleStepListener listener) {
        stepListeners.add(listener);
    }

    public void removeStepListener(VehicleStepListener listener) {
        stepListeners.remove(listener);
    }

    public void optimizeBroadPhase() {
        // no broad phase to optimise
    }

    public void removeAllBodies() {
        for (Body body : bodies.values()) {
            bodyInterface.removeBody(body.getId());
        }
    }

    public void destroyAllBodies() {
        bodies.clear();
    }

    Body createBody(BodyCreationSettings creation) {
        if (bodies.size() >= maxBodies) {
            return null;
        }
        Body body = new Body(nextBodyId++, creation);
        bodies.put(body.getId(), body);
        return body;
    }

    /**
     * Advances the world by {@code deltaTime}, in {@code collisionSteps} equal steps (forces added
     * since the last update act in each, then are cleared). Sleeping: a body that allows it, in a
     * system that allows it, goes to sleep (velocities zeroed, as Jolt does) once its speed and
     * spin have both stayed below the threshold for timeBeforeSleep seconds of simulated time.
     */
    public void update(float deltaTime, int collisionSteps, TempAllocator tempAllocator, JobSystem jobSystem) {
        if (deltaTime <= 0f || collisionSteps <= 0) {
            return;
        }
        double step = (double) deltaTime / collisionSteps;
        List<Body> moving = new ArrayList<>();
        for (Body body : bodies.values()) {
            if (body.added && body.active && body.motion != null) {
                moving.add(body);
            }
        }
        for (int i = 0; i < collisionSteps; i++) {
            for (Body body : moving) {
                body.integrate(step, gravity);
            }
        }
        for (Body body : moving) {
            MotionProperties m = body.motion;
            m.force.zero();
            m.torque.zero();
            float threshold = settings.pointVelocitySleepThreshold;
            if (!settings.allowSleeping || !body.allowSleeping
                    || m.linearVelocity.length() >= threshold || m.angularVelocity.length() >= threshold) {
                body.sleepTime = 0f;
            } else {
                body.sleepTime += deltaTime;
                if (body.sleepTime >= settings.timeBeforeSleep) {
                    bodyInterface.deactivateBody(body.getId());
                }
            }
        }
    }
}
