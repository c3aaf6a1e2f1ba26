package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    /** Stone below y = 0, air above, every column loaded. */
    static final TerrainSource FLAT = new TerrainSource() {
        public int minBuildY() { return -64; }
        public int maxBuildY() { return 320; }
        public boolean isLoaded(int x, int z) { return true; }
        public Object stateToken(int x, int y, int z) { return y < 0 ? "stone" : "air"; }
        public void collisionBoxes(int x, int y, int z, BoxSink sink) {
            if (y < 0) sink.box(0, 0, 0, 1, 1, 1);
        }
        public boolean isFullCube(int x, int y, int z) { return y < 0; }
        public float friction(int x, int y, int z) { return 0.6f; }
    };

    @BeforeAll
    static void load() {
        ZarithJolt.setGameDirectory(GAME_DIRECTORY);
        assertTrue(ZarithJolt.load(), () -> "load failed: " + ZarithJolt.failureReason());
    }

    static PhysicsBody cube(PhysicsSpace space, double x, double y, double z) {
        return space.createBody(BodyShape.cube(), new BodySettings().at(x, y, z));
    }

    static Vector3d position(PhysicsBody body) {
        Vector3d at = new Vector3d();
        body.readPose(at, new Quaternionf());
        return at;
    }

    static void steps(PhysicsSpace space, int n) {
        for (int i = 0; i < n; i++) space.step();
    }

    @Test
    void libraryLoadsFromItsExtractedNative() {
        assertTrue(ZarithJolt.isReady());
        assertFalse(ZarithJolt.versionString().equals("unavailable"));
        try (var natives = Files.walk(GAME_DIRECTORY.resolve(".zarith/natives"))) {
            assertTrue(natives.anyMatch(p -> p.getFileName().toString().equals("libjoltjni.so")));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void bodyFallsUnderGravityAndChangedGravityChangesTheFall() {
        PhysicsSpace earth = new PhysicsSpace("earth", null);
        PhysicsBody a = cube(earth, 0, 100, 0);
        steps(earth, 20);
        double earthDrop = 100 - position(a).y;
        // About g t^2 / 2 = 4.9 m in one second.
        assertTrue(earthDrop > 4.5 && earthDrop < 5.5, "dropped " + earthDrop);

        PhysicsSpace moon = new PhysicsSpace("moon", null);
        moon.setGravity(0, -1.62f, 0);
        PhysicsBody b = cube(moon, 0, 100, 0);
        steps(moon, 20);
        double moonDrop = 100 - position(b).y;
        assertEquals(earthDrop * 1.62 / 9.81, moonDrop, 0.05);

        moon.setGravity(3f, 0, 0);
        Vector3f before = b.linearVelocity(new Vector3f());
        steps(moon, 20);
        Vector3f after = b.linearVelocity(new Vector3f());
        assertTrue(after.x - before.x > 2.5f, "sideways gravity pulls sideways");
        earth.destroy();
        moon.destroy();
    }

    @Test
    void pauseStopsSteppingAndResumeWakesBodies() {
        PhysicsSpace space = new PhysicsSpace("pause", null);
        PhysicsBody body = cube(space, 0, 50, 0);
        space.setPaused(true);
        steps(space, 10);
        assertEquals(50, position(body).y, 1e-9);
        space.setPaused(false);
        steps(space, 10);
        assertTrue(position(body).y < 50);
        space.destroy();
    }

    @Test
    void explodePushesBodiesWithinReachAwayFromItsCentre() {
        PhysicsSpace space = new PhysicsSpace("boom", null);
        space.setGravity(0, 0, 0);
        PhysicsBody east = cube(space, 3, 10, 0);
        PhysicsBody west = cube(space, -3, 10, 0);
        PhysicsBody far = cube(space, 40, 10, 0);
        assertEquals(2, space.explode(0, 10, 0, 8, 20f));
        assertTrue(east.linearVelocity(new Vector3f()).x > 0);
        assertTrue(west.linearVelocity(new Vector3f()).x < 0);
        assertEquals(0f, far.linearVelocity(new Vector3f()).length(), 1e-6f);
        // Closer bodies are pushed harder.
        PhysicsBody near = cube(space, 0, 10, 1);
        space.explode(0, 10, 0, 8, 20f);
        assertTrue(near.linearVelocity(new Vector3f()).z > 15f);
        space.destroy();
    }

    @Test
    void jointsAreCreatedCountedAndRemovedWithTheirBodies() {
        PhysicsSpace space = new PhysicsSpace("joints", null);
        PhysicsBody a = cube(space, 0, 10, 0);
        PhysicsBody b = cube(space, 2, 10, 0);
        PhysicsJoint rope = space.createJoint(a, b, JointSettings.of(JointSettings.Kind.ROPE)
                .anchors(0.5, 0, 0, -0.5, 0, 0));
        PhysicsJoint pin = space.createJoint(a, null, JointSettings.of(JointSettings.Kind.BALL)
                .anchors(0, 0.5, 0, 0, 10.5, 0));
        assertNotNull(rope);
        assertNotNull(pin);
        assertTrue(pin.pinnedToWorld());
        // A rope of "as placed" length takes the distance between its anchors.
        assertEquals(1.0f, rope.settings().maxLength, 1e-4f);
        assertNull(space.createJoint(a, a, JointSettings.of(JointSettings.Kind.WELD)));
        assertEquals(2, space.jointCount());
        b.destroy();
        assertEquals(1, space.jointCount());
        assertTrue(rope.isDestroyed());
        assertEquals(List.of(pin), a.joints());
        space.destroy();
    }

    static VehicleSettings car(boolean manual) {
        VehicleSettings s = new VehicleSettings();
        s.manualGearbox = manual;
        s.wheel(0.8f, -0.3f, 1.2f, true).wheel(-0.8f, -0.3f, 1.2f, true)
                .wheel(0.8f, -0.3f, -1.2f, false).wheel(-0.8f, -0.3f, -1.2f, false);
        return s;
    }

    @Test
    void carTakesDriverInputEasedOverSteps() {
        PhysicsSpace space = new PhysicsSpace("car", null);
        PhysicsBody hull = space.createBody(BodyShape.box(1, 0.4f, 2), new BodySettings().at(0, 5, 0));
        PhysicsVehicle car = space.createVehicle(hull, car(false));
        assertNotNull(car);
        assertEquals(1, space.vehicleCount());
        car.control(1f, 1f, false);
        space.step();
        // The steering chases full lock at steerRate: one step of 3 rad/s gets 0.15 of the way.
        // Steering right turns the wheels by a negative angle.
        assertEquals(-0.15f * 0.55f, car.steerAngle(0), 1e-4f);
        assertEquals(0f, car.steerAngle(2), 1e-6f, "rear wheels don't steer");
        steps(space, 20);
        assertEquals(-0.55f, car.steerAngle(0), 1e-3f);
        // No ground below: wheels hang at full suspension length.
        assertFalse(car.onGround(0));
        assertEquals(0f, car.suspensionCompression(0), 1e-6f);
        car.destroy();
        assertTrue(car.isDestroyed());
        assertEquals(0, space.vehicleCount());
        assertNull(hull.vehicle());
        space.destroy();
    }

    @Test
    void motorcycleLeansIntoItsTurnUpToItsMaximumLean() {
        PhysicsSpace space = new PhysicsSpace("bike", null);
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
        car.setGear(9);
        assertEquals(5, car.gear(), "five forward ratios");
        car.setGear(0);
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

    @Test
    void terrainIsBuiltAroundBodiesNearTheGroundAndReleasedAfterThem() {
        PhysicsSpace space = new PhysicsSpace("terrain", FLAT);
        // Asleep, so its region is its bounds grown by one block: 4 x 4 x 4 cells.
        PhysicsBody body = cube(space, 8.5, 0.6, 8.5);
        body.deactivate();
        space.step();
        assertEquals(64, space.terrainCellCount());
        // The sixteen stone cubes under it lie in one section and merge into one box.
        assertEquals(1, space.terrainColliderCount());
        body.destroy();
        steps(space, 140);
        assertEquals(0, space.terrainCellCount());
        assertEquals(0, space.terrainColliderCount());
        space.destroy();
    }

    @Test
    void mergeBoxesFusesFaceToFaceRunsOnly() {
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
        assertEquals(2, PhysicsSpace.mergeBoxes(gap).size());
    }

    @Test
    void packedCellKeysKeepNegativeCoordinates() {
        long key = PhysicsSpace.pack(-30_000_000, -64, 29_999_999);
        assertEquals(-30_000_000, PhysicsSpace.unpackX(key));
        assertEquals(-64, PhysicsSpace.unpackY(key));
        assertEquals(29_999_999, PhysicsSpace.unpackZ(key));
    }

    @Test
    void mixedDensityBodyWeighsEachBoxAndTurnsAroundItsMassCentre() {
        PhysicsSpace space = new PhysicsSpace("mixed", null);
        space.setGravity(0, 0, 0);
        // A light box and a heavy box side by side: the mass centre sits in the heavy one.
        BodyShape shape = new BodyShape()
                .add(-1, 0, 0, 0, 1, 1, 100f, true)
                .add(0, 0, 0, 1, 1, 1, 900f, true);
        PhysicsBody body = space.createBody(shape, new BodySettings().at(0, 10, 0));
        assertEquals(1000f, body.mass(), 1e-3f);
        Vector3d com = new Vector3d();
        body.centerOfMass(com);
        assertEquals(0.4, com.x, 1e-4);
        // An impulse through the mass centre only moves; one beside it also spins.
        body.addImpulse(0, 0, 1000f, com.x, com.y, com.z);
        assertEquals(1f, body.linearVelocity(new Vector3f()).z, 1e-4f);
        assertEquals(0f, body.angularVelocity(new Vector3f()).length(), 1e-4f);
        body.addImpulse(0, 0, 1000f, com.x + 1, com.y, com.z);
        assertTrue(Math.abs(body.angularVelocity(new Vector3f()).y) > 0.1f);
        space.destroy();
    }

    @Test
    void vehicleSettingsArrayRoundTripKeepsValuesAndSkipsMissingOnes() {
        VehicleSettings s = car(true);
        s.kind = VehicleSettings.Kind.TRACKED;
        s.engineTorque = 999f;
        s.centerSlipRatio = 2.5f;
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
