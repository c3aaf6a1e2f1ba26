/*
 * Stand-in for the Jolt JNI binding: a vehicle on a body: its controller (built from the settings'
 * controller settings) and one run-time wheel per wheel setting. Nothing is simulated.
 */
package com.github.branelia.joltjni;

public class VehicleConstraint extends Constraint {
    private final Body body;
    private final VehicleController controller;
    private final Wheel[] wheels;
    private final VehicleStepListener stepListener = new VehicleStepListener(this);
    private VehicleCollisionTesterCastCylinder collisionTester;

    public VehicleConstraint(Body body, VehicleConstraintSettings settings) {
        this.body = body;
        this.controller = settings.controller.construct();
        this.wheels = new Wheel[settings.wheels.size()];
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = controller.constructWheel(settings.wheels.get(i));
        }
    }

    public VehicleController getController() {
        return controller;
    }

    public Wheel getWheel(int index) {
        return wheels[index];
    }

    public VehicleStepListener getStepListener() {
        return stepListener;
    }

    public void setVehicleCollisionTester(VehicleCollisionTesterCastCylinder tester) {
        this.collisionTester = tester;
    }

    public VehicleConstraintRef toRef() {
        return new VehicleConstraintRef(this);
    }
}
