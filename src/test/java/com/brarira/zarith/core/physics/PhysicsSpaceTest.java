/*
 * Drives the physics core directly through PhysicsSpace, building bodies, joints, vehicles and
 * aircraft in named spaces, stepping them and reading back their poses, velocities and counts.
 * Each test destroys its own space at the end. The native library is loaded once, before all the
 * tests, from the shared game directory. One test instead runs through HostLines to watch terrain
 * colliders appear and be released, and the rest check static helpers: box merging, cell key
 * packing and the vehicle settings array.
 */
package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.HostLines;
import com.brarira.zarith.core.jolt.ZarithJolt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The physics core's jobs, driven through PhysicsSpace the way the mod drives it. */
class PhysicsSpaceTest {

    /** Every test class runs the game in the same directory: the library loads once a JVM. */
    static final Path GAME_DIRECTORY = Path.of("target", "game");

    @BeforeAll
    static void load() {
        // The directory has to be set before load, so the native file is extracted under it; the
        // first test looks for it there.
        ZarithJolt.setGameDirectory(GAME_DIRECTORY);
        assertTrue(ZarithJolt.load(), () -> "load failed: " + ZarithJolt.failureReason());
    }

    static PhysicsBody cube(PhysicsSpace space, double x, double y, double z) {
        // A default cube at the given position, with its settings left at their defaults apart
        // from that position.
        return space.createBody(BodyShape.cube(), new BodySettings().at(x, y, z));
    }

    static void steps(PhysicsSpace space, int n) {
        // Each call to step() advances the space by one step.
        for (int i = 0; i < n; i++) space.step();
    }

    @Test
    void libraryLoadsFromItsExtractedNative() {
        assertTrue(ZarithJolt.isReady());
        assertFalse(ZarithJolt.versionString().equals("unavailable"));
        // The extracted library sits somewhere below .zarith/natives, so the whole tree is walked
        // looking for it.
        try (var natives = Files.walk(GAME_DIRECTORY.resolve(".zarith/natives"))) {
            assertTrue(natives.anyMatch(p -> p.getFileName().toString().equals("libjoltjni.so")));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void jointsAreCreatedCountedAndRemovedWithTheirBodies() {
        PhysicsSpace space = new PhysicsSpace("joints", null);
        PhysicsBody a = cube(space, 0, 10, 0);
        PhysicsBody b = cube(space, 2, 10, 0);
        // The anchors sit at world x 0.5 on a and 2 - 0.5 = 1.5 on b, which is 1.0 apart: the
        // rope's maxLength.
        PhysicsJoint rope = space.createJoint(a, b, JointSettings.of(JointSettings.Kind.ROPE)
                .anchors(0.5, 0, 0, -0.5, 0, 0));
        // A null second body pins the joint to the world, and the world anchor 0 10.5 0 is the top
        // of a.
        PhysicsJoint pin = space.createJoint(a, null, JointSettings.of(JointSettings.Kind.BALL)
                .anchors(0, 0.5, 0, 0, 10.5, 0));
        assertNotNull(rope);
        assertNotNull(pin);
        assertTrue(pin.pinnedToWorld());
        // A rope of "as placed" length takes the distance between its anchors.
        assertEquals(1.0f, rope.settings().maxLength, 1e-4f);
        // Joining a body to itself yields no joint, and the joint count stays at 2.
        assertNull(space.createJoint(a, a, JointSettings.of(JointSettings.Kind.WELD)));
        assertEquals(2, space.jointCount());
        // Destroying b takes the rope with it, leaving a holding only its pin.
        b.destroy();
        assertEquals(1, space.jointCount());
        assertTrue(rope.isDestroyed());
        assertEquals(List.of(pin), a.joints());
        space.destroy();
    }

    static VehicleSettings car(boolean manual) {
        VehicleSettings s = new VehicleSettings();
        s.manualGearbox = manual;
        // The two wheels at z 1.2 are created with true, the two at z -1.2 with false.
        s.wheel(0.8f, -0.3f, 1.2f, true).wheel(-0.8f, -0.3f, 1.2f, true)
                .wheel(0.8f, -0.3f, -1.2f, false).wheel(-0.8f, -0.3f, -1.2f, false);
        return s;
    }

    @Test
    void motorcycleLeansIntoItsTurnUpToItsMaximumLean() {
        PhysicsSpace space = new PhysicsSpace("bike", null);
        // With zero gravity the frame stays at height 5 without falling, so only the turn tilts
        // it.
        space.setGravity(0, 0, 0);
        VehicleSettings s = new VehicleSettings();
        s.kind = VehicleSettings.Kind.MOTORCYCLE;
        s.wheel(0, -0.4f, 0.7f, true).wheel(0, -0.4f, -0.7f, false);
        PhysicsBody frame = space.createBody(BodyShape.box(0.2f, 0.4f, 0.9f), new BodySettings().at(0, 5, 0));
        PhysicsVehicle bike = space.createVehicle(frame, s);
        frame.setLinearVelocity(0, 0, 10);
        bike.control(0f, 1f, false);
        steps(space, 40);
        Quaternionf turn = new Quaternionf();
        frame.readPose(new Vector3d(), turn);
        Vector3f up = turn.transform(new Vector3f(0, 1, 0));
        // Turning right at speed tips the top toward the right (-x), as far as maxLean allows.
        assertTrue(up.x < 0f, "leans right: " + up);
        // atan2(-up.x, up.y) is the lean away from vertical in radians, and it must come within
        // 0.05 of maxLean.
        assertEquals(s.maxLean, Math.atan2(-up.x, up.y), 0.05);
        space.destroy();
    }

    @Test
    void manualGearboxShiftsWithinItsRatiosAndKeepsTheGearOnRebuild() {
        PhysicsSpace space = new PhysicsSpace("gears", null);
        PhysicsBody hull = space.createBody(BodyShape.box(1, 0.4f, 2), new BodySettings().at(0, 5, 0));
        PhysicsVehicle car = space.createVehicle(hull, car(true));
        car.setGear(1);
        car.shiftUp();
        assertEquals(2, car.gear());
        // Gear 9 is beyond the top gear, so it is clamped to 5.
        car.setGear(9);
        assertEquals(5, car.gear(), "five forward ratios");
        car.setGear(0);
        // From neutral, one shift down gives reverse, and a second shift stays at -1.
        car.shiftDown();
        assertEquals(-1, car.gear());
        car.shiftDown();
        assertEquals(-1, car.gear(), "one reverse ratio");
        // A new shape rebuilds the wheels; the gear stays.
        assertTrue(space.reshape(hull, BodyShape.box(1, 0.5f, 2)));
        assertEquals(-1, car.gear());

        PhysicsVehicle auto = space.createVehicle(
                space.createBody(BodyShape.box(1, 0.4f, 2), new BodySettings().at(10, 5, 0)), car(false));
        int before = auto.gear();
        auto.shiftUp();
        assertEquals(before, auto.gear(), "an automatic gearbox picks its own gear");
        space.destroy();
    }

    /** The level's own terrain (through LevelPhysics) is built under a body near the ground, and released a while after it. */
    @Test
    void terrainIsBuiltAroundBodiesNearTheGroundAndReleasedAfterThem() throws Exception {
        // With gravity zero, the stone spawned at y 0.6 stays near the ground, so terrain is built
        // around it.
        List<String> out = HostLines.run("/zarith gravity 0 0 0", "/zarith spawn minecraft:stone 8 0.6 8 1", "tick 1",
                "/zarith stats", "/zarith clear", "tick 1", "/zarith stats", "tick 140", "/zarith stats");
        // The lines run gravity, spawn, stats (2), clear, stats (4) and stats (5). Right after the
        // clear, the body is gone but its terrain collider remains.
        assertTrue(out.get(2).contains(" - 1 bodies (1 awake), 0 joints, 0 vehicles, 1 terrain colliders, "), out.get(2));
        assertTrue(out.get(4).contains(" - 0 bodies (0 awake), 0 joints, 0 vehicles, 1 terrain colliders, "), out.get(4));
        // By 140 ticks after the clear, the collider has been released.
        assertTrue(out.get(5).contains(" 0 terrain colliders, "), out.get(5));
    }

    @Test
    void mergeBoxesFusesFaceToFaceRunsOnly() {
        // Each box is its centre x y z followed by its half sizes. Three unit boxes centred at
        // 0.5, 1.5 and 2.5 touch face to face, so they merge into one box centred at 1.5 with a
        // half size of 1.5, spanning 0 to 3.
        List<float[]> row = List.of(
                new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f},
                new float[]{1.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f},
                new float[]{2.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f});
        List<float[]> merged = PhysicsSpace.mergeBoxes(row);
        assertEquals(1, merged.size());
        assertEquals(1.5f, merged.get(0)[0], 1e-6f);
        assertEquals(1.5f, merged.get(0)[3], 1e-6f);
        // Offset by half a block in y: the faces don't match, nothing merges.
        List<float[]> staggered = List.of(
                new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f},
                new float[]{1.5f, 1.0f, 0.5f, 0.5f, 0.5f, 0.5f});
        assertEquals(2, PhysicsSpace.mergeBoxes(staggered).size());
        // A gap between two boxes keeps them apart.
        List<float[]> gap = List.of(
                new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f},
                new float[]{2.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f});
        // The centres 0.5 and 2.5 leave x 1 to 2 empty, so the boxes are not joined.
        assertEquals(2, PhysicsSpace.mergeBoxes(gap).size());
    }

    @Test
    void packedCellKeysKeepNegativeCoordinates() {
        // The most negative x and a negative y must both come back with their sign intact after
        // packing.
        long key = PhysicsSpace.pack(-30_000_000, -64, 29_999_999);
        assertEquals(-30_000_000, PhysicsSpace.unpackX(key));
        assertEquals(-64, PhysicsSpace.unpackY(key));
        assertEquals(29_999_999, PhysicsSpace.unpackZ(key));
    }

    @Test
    void mixedDensityBodyWeighsEachBox() {
        PhysicsSpace space = new PhysicsSpace("mixed", null);
        // A light box and a heavy box side by side.
        BodyShape shape = new BodyShape()
                .add(-1, 0, 0, 0, 1, 1, 100f, true)
                .add(0, 0, 0, 1, 1, 1, 900f, true);
        PhysicsBody body = space.createBody(shape, new BodySettings().at(0, 10, 0));
        assertEquals(1000f, body.mass(), 1e-3f);
        space.destroy();
    }

    @Test
    void aTurnedBoxSpinsByItsOwnInertiaTurnedWithIt() {
        PhysicsSpace space = new PhysicsSpace("turned", null);
        space.setGravity(0, 0, 0);
        float half = (float) Math.sqrt(0.5);
        // A 2 x 0.2 x 0.2 rod turned a quarter about z stands along y: it spins about y as easily as about its length.
        PhysicsBody rod = space.createBody(new BodyShape().addTurned(0, 0, 0, 1f, 0.1f, 0.1f, 0, 0, half, half, Float.NaN, true, 0),
                new BodySettings().at(0, 10, 0));
        // A unit angular impulse about y. The rod's inertia about its length is m(0.2² + 0.2²)/12
        // = 0.08m/12, so ω.y = 12/(0.08m), checked within 1 %.
        rod.addImpulses(new Vector3f(), new Vector3f(0, 1, 0));
        assertEquals(12 / (0.08f * rod.mass()), rod.angularVelocity(new Vector3f()).y, 12 / (0.08f * rod.mass()) * 0.01f);
        space.destroy();
    }

    /** The aircraft's controls as GroupVehicle steps them each tick, before the space steps. */
    @Test
    void aircraftAnswerTheirPilotsInput() {
        PhysicsSpace space = new PhysicsSpace("aircraft", null);
        PhysicsHelicopter helicopter = new PhysicsHelicopter(space.createBody(BodyShape.box(1, 0.5f, 1.5f),
                new BodySettings().at(0, 50, 0)), new HelicopterSettings());
        helicopter.setEngine(true);
        float[] climbs = {1f, 0f, -0.05f}; // take off, hover, then sink slowly: 0.2 m/s
        // Each climb input is held for 100 ticks, with the helicopter stepped before the space in
        // every tick.
        for (float climb : climbs) {
            helicopter.control(climb, 0f, 0f);
            for (int i = 0; i < 100; i++) {
                helicopter.step();
                space.step();
            }
        }
        assertEquals(-0.2f, helicopter.climbRate(), 0.02f);
        assertTrue(helicopter.airborne(), "a slow sink in the air is no landing");

        // Gravity is switched off for the plane, so only the pitch input turns its nose.
        space.setGravity(0, 0, 0);
        PhysicsBody hull = space.createBody(BodyShape.box(1, 0.5f, 2), new BodySettings().at(50, 50, 0));
        PhysicsPlane plane = new PhysicsPlane(hull, new PlaneSettings());
        hull.setLinearVelocity(0, 0, 30);
        plane.control(0f, 1f, 0f);
        for (int i = 0; i < 20; i++) {
            plane.step();
            space.step();
        }
        Quaternionf turn = new Quaternionf();
        hull.readPose(new Vector3d(), turn);
        // After 20 ticks at 30 along z, the body's forward axis must point upward by more than
        // 0.1.
        assertTrue(turn.transform(new Vector3f(0, 0, 1)).y > 0.1f, "pitch +1 lifts the nose");
        space.destroy();
    }

    @Test
    void vehicleSettingsArrayRoundTripKeepsValuesAndSkipsMissingOnes() {
        VehicleSettings s = car(true);
        s.kind = VehicleSettings.Kind.TRACKED;
        s.engineTorque = 999f;
        s.centerSlipRatio = 2.5f;
        // Writing the settings to an array and reading it into fresh settings must give back the
        // kind, the torque, the gearbox and the slip ratio.
        VehicleSettings back = new VehicleSettings().readArray(s.toArray());
        assertEquals(VehicleSettings.Kind.TRACKED, back.kind);
        assertEquals(999f, back.engineTorque);
        assertTrue(back.manualGearbox);
        assertEquals(2.5f, back.centerSlipRatio());
        // A short array sets what it holds and keeps the rest.
        VehicleSettings partial = new VehicleSettings().readArray(new float[]{1, 1, 0.7f, Float.NaN});
        assertEquals(VehicleSettings.Kind.MOTORCYCLE, partial.kind);
        assertEquals(0.7f, partial.wheelRadius);
        assertEquals(0.4f, partial.wheelWidth);
        assertEquals(1.4f, partial.centerSlipRatio(), "NaN falls back to the limited slip ratio");
    }
}
