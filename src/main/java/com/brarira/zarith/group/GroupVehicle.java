/*
 * Holds the settings for every kind of propulsion a block group can carry (wheels, boat hull,
 * rotor, wings, rocket motor, hover drive), builds the matching physics objects inside tick, and
 * feeds them the rider's input each tick. On the server, input comes either from input(), tied to
 * one player's entity id, or from that player's last movement keys. The dashboard readers and
 * wheelData summarise live state for clients, where clientWheels stores it and wheelPose
 * interpolates between updates. writeSpawn/readSpawn and save/load mirror each other field by
 * field. savedGear and savedFuel carry gear and fuel across rebuilds of the live machines and
 * across saves.
 */
package com.brarira.zarith.group;

import com.brarira.zarith.core.physics.BoatSettings;
import com.brarira.zarith.core.physics.BodyShape;
import com.brarira.zarith.core.physics.HelicopterSettings;
import com.brarira.zarith.core.physics.HoverSettings;
import com.brarira.zarith.core.physics.PhysicsBoat;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsHelicopter;
import com.brarira.zarith.core.physics.PhysicsHover;
import com.brarira.zarith.core.physics.PhysicsPlane;
import com.brarira.zarith.core.physics.PhysicsRocket;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.core.physics.PhysicsVehicle;
import com.brarira.zarith.core.physics.PlaneSettings;
import com.brarira.zarith.core.physics.RocketSettings;
import com.brarira.zarith.core.physics.VehicleSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Whatever moves a part: wheels and suspension, a boat propeller, a rotor, wings, a rocket motor or a
 * hover drive. Carries the input from the seated rider into the simulation.
 */
public final class GroupVehicle {
    /**
     * Wheel and engine configuration, always non-null; the constructors for the other machine
     * kinds pass a freshly made VehicleSettings.
     */
    public final VehicleSettings settings;
    /**
     * Each of these optional settings, when non-null, makes tick build and step the matching
     * machine; null leaves that machine out.
     */
    public BoatSettings boat;

    public HelicopterSettings helicopter;

    public PlaneSettings plane;

    public RocketSettings rocket;

    public HoverSettings hover;

    /**
     * Where the seat sits on the body.
     */
    public final Vector3f seat = new Vector3f();

    /**
     * Block state used for the wheels; it goes over the network as a numeric state id and into
     * saves as a registry name, and it stays air unless set.
     */
    public BlockState wheelState = Blocks.AIR.defaultBlockState();

    /**
     * Extra mass, spread as a solid box of that density between ballastMin and ballastMax.
     */
    public float ballast;
    /**
     * Stored exactly as given; addBallast derives the box volume from the differences of these
     * corners.
     */
    public final Vector3f ballastMin = new Vector3f(), ballastMax = new Vector3f();

    /**
     * Live physics objects, built lazily in tick. Each can be destroyed or tied to an old body, so
     * readers go through the live accessors, which filter those cases to null.
     */
    PhysicsVehicle vehicle;
    PhysicsBoat hull;
    PhysicsHelicopter rotor;
    PhysicsPlane wings;
    PhysicsRocket motor;
    PhysicsHover floater;

    /**
     * Entity id of the player whose input() values apply; -1 means none, so tick falls back to
     * movement keys.
     */
    private int inputDriver = -1;
    private float inputAccelerate, inputRight, inputLift;
    private boolean inputHandBrake;
    /**
     * Net gear shifts requested but not yet applied: positive means up, negative means down, kept
     * within ±8 by input().
     */
    private int pendingShifts;
    /**
     * Gear restored whenever the wheels are rebuilt; it is updated after each applied shift and
     * written by save for manual gearboxes.
     */
    private int savedGear = 1;
    /**
     * Rocket fuel share that outlives the PhysicsRocket: copied in when a motor is built and
     * copied back after each step.
     */
    private float savedFuel = 1f;

    /**
     * Client side: the latest wheel data and the previous set, interpolated between.
     */
    private float[] wheels = new float[0];
    /**
     * Three floats per wheel (steer, roll, suspension length); it has the same length as wheels
     * after every clientWheels call.
     */
    private float[] previous = new float[0];
    /**
     * Dashboard values received from the server for display.
     */
    private float speed, rpm;
    private int gear;

    /**
     * Takes the wheel settings and the seat position in body coordinates.
     */
    public GroupVehicle(VehicleSettings settings, float sx, float sy, float sz) {
        this.settings = settings;
        seat.set(sx, sy, sz);
    }

    /**
     * A boat needs no wheels.
     */
    public GroupVehicle(BoatSettings boat, float sx, float sy, float sz) {
        // Delegates to the wheel constructor with default settings, so the seat is set up the same
        // way for every kind.
        this(new VehicleSettings(), sx, sy, sz);
        this.boat = boat;
    }

    public GroupVehicle(HelicopterSettings helicopter, float sx, float sy, float sz) {
        this(new VehicleSettings(), sx, sy, sz);
        this.helicopter = helicopter;
    }

    public GroupVehicle(PlaneSettings plane, float sx, float sy, float sz) {
        this(new VehicleSettings(), sx, sy, sz);
        this.plane = plane;
    }

    /**
     * A vehicle that can both fly and drive keeps its wheels too.
     */
    public GroupVehicle plane(PlaneSettings plane) {
        this.plane = plane;
        return this;
    }

    public GroupVehicle(RocketSettings rocket, float sx, float sy, float sz) {
        this(new VehicleSettings(), sx, sy, sz);
        this.rocket = rocket;
    }

    public GroupVehicle rocket(RocketSettings rocket) {
        this.rocket = rocket;
        return this;
    }

    public GroupVehicle(HoverSettings hover, float sx, float sy, float sz) {
        this(new VehicleSettings(), sx, sy, sz);
        this.hover = hover;
    }

    public GroupVehicle hover(HoverSettings hover) {
        this.hover = hover;
        return this;
    }

    /**
     * How full the tank is, from 0 to 1.
     */
    public GroupVehicle fuel(float share) {
        // NaN or infinity resets the tank to full; other values are clamped, so 1.7 becomes 1 and
        // -0.2 becomes 0.
        this.savedFuel = Float.isFinite(share) ? Math.max(0f, Math.min(1f, share)) : 1f;
        // A running motor gets the new share at once; otherwise tick hands savedFuel over when it
        // builds one.
        PhysicsRocket live = liveRocket();
        if (live != null) {
            live.setFuel(savedFuel);
        }
        return this;
    }

    public GroupVehicle helicopter(HelicopterSettings helicopter) {
        this.helicopter = helicopter;
        return this;
    }

    public GroupVehicle boat(BoatSettings boat) {
        this.boat = boat;
        return this;
    }

    public PhysicsVehicle vehicle() {
        // Returns null both before the wheels are built and after they are destroyed, so callers
        // need only one null check.
        return vehicle != null && !vehicle.isDestroyed() ? vehicle : null;
    }

    public PhysicsBoat liveBoat() {
        return hull != null && !hull.isDestroyed() ? hull : null;
    }

    public PhysicsHelicopter liveHelicopter() {
        return rotor != null && !rotor.isDestroyed() ? rotor : null;
    }

    public PhysicsPlane livePlane() {
        return wings != null && !wings.isDestroyed() ? wings : null;
    }

    public PhysicsRocket liveRocket() {
        return motor != null && !motor.isDestroyed() ? motor : null;
    }

    public PhysicsHover liveHover() {
        return floater != null && !floater.isDestroyed() ? floater : null;
    }

    public int wheelCount() {
        // Counts the settings' wheel list, which also sizes the wheelData array and bounds
        // wheelPose's wheel index.
        return settings.wheels().size();
    }

    /**
     * Extra mass, poured as a box of that density between the two corners.
     */
    public GroupVehicle ballast(float kg, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Negative weight becomes 0, which addBallast treats as no ballast.
        this.ballast = Math.max(0f, kg);
        ballastMin.set(minX, minY, minZ);
        ballastMax.set(maxX, maxY, maxZ);
        return this;
    }

    void addBallast(BodyShape shape) {
        // Volume is computed in double. For example, 200 kg in a 2×1×1 box gives a density of 100
        // passed to shape.add.
        double volume = (double) (ballastMax.x - ballastMin.x) * (ballastMax.y - ballastMin.y) * (ballastMax.z - ballastMin.z);
        // Skips a weightless or flat box; this also keeps the density division away from zero.
        if (ballast <= 0f || volume <= 1e-6) {
            return;
        }
        shape.add(ballastMin.x, ballastMin.y, ballastMin.z, ballastMax.x, ballastMax.y, ballastMax.z,
                (float) (ballast / volume), false);
    }

    /**
     * Builds the wheels on first use or after they are destroyed, and the other machines whenever the
     * body changes, then applies the rider's input and steps them.
     */
    void tick(BlockGroupEntity holder, PhysicsSpace space, PhysicsBody body) {
        // Wheels are built only if the settings have any, and again whenever the old ones are
        // destroyed. If createVehicle returns null, the next tick tries again.
        if (settings.wheelCount() > 0 && (vehicle == null || vehicle.isDestroyed())) {
            vehicle = space.createVehicle(body, settings);
            if (vehicle != null) {
                // A rebuilt vehicle starts in the gear it last had, not in its default.
                vehicle.setGear(savedGear);
            }
        }
        // These machines are rebuilt whenever the group's body is a different object, so they
        // never push an old body. The rocket takes its fuel from savedFuel so a rebuild does not
        // refill it.
        if (boat != null && (hull == null || hull.body() != body)) {
            hull = new PhysicsBoat(body, boat);
        }
        if (helicopter != null && (rotor == null || rotor.body() != body)) {
            rotor = new PhysicsHelicopter(body, helicopter);
        }
        if (plane != null && (wings == null || wings.body() != body)) {
            wings = new PhysicsPlane(body, plane);
        }
        if (rocket != null && (motor == null || motor.body() != body)) {
            motor = new PhysicsRocket(body, rocket);
            motor.setFuel(savedFuel);
        }
        if (hover != null && (floater == null || floater.body() != body)) {
            floater = new PhysicsHover(body, hover);
        }
        // May be null; drive skips the wheels in that case but still controls the other machines.
        PhysicsVehicle wheeled = vehicle();
        Entity driver = holder.getFirstPassenger();
        if (driver instanceof ServerPlayer player) {
            // Input sent by this driver takes precedence; otherwise fall back to their movement keys.
            if (inputDriver == player.getId()) {
                // Shifts are applied one at a time: a pending +2 becomes two shiftUp calls.
                // Without live wheels the shifts stay pending until wheels exist.
                if (wheeled != null) {
                    while (pendingShifts > 0) {
                        wheeled.shiftUp();
                        pendingShifts--;
                    }
                    while (pendingShifts < 0) {
                        wheeled.shiftDown();
                        pendingShifts++;
                    }
                    savedGear = wheeled.gear();
                }
                // The stored values from the last input() call are reused every tick until the
                // next call replaces them.
                drive(wheeled, inputAccelerate, inputRight, inputHandBrake, inputLift);
            } else {
                // Keys map to -1, 0 or 1, so holding forward and backward together gives 0. Jump
                // serves as both hand brake and full lift.
                Input keys = player.getLastClientInput();
                drive(wheeled,
                        (keys.forward() ? 1f : 0f) - (keys.backward() ? 1f : 0f),
                        (keys.right() ? 1f : 0f) - (keys.left() ? 1f : 0f),
                        keys.jump(),
                        keys.jump() ? 1f : 0f);
            }
        } else {
            // With no player aboard, input ownership and queued shifts are dropped, so the next
            // rider starts on movement keys. Lift goes to -1 unless a hover is set to park, in
            // which case it goes to 0.
            inputDriver = -1;
            pendingShifts = 0;
            drive(wheeled, 0f, 0f, true, hover != null && hover.parkWhenEmpty ? 0f : -1f);
        }
        PhysicsBoat live = liveBoat();
        // The boat steps only on a server level, using how submerged its propeller, rudder and
        // keel points are.
        if (live != null && holder.level() instanceof ServerLevel level) {
            live.step(wet(level, body, boat.propellerX, boat.propellerY, boat.propellerZ),
                    wet(level, body, boat.rudderX, boat.rudderY, boat.rudderZ),
                    wet(level, body, boat.keelX, boat.keelY, boat.keelZ));
        }
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) {
            // The rotor keeps running while airborne even without a driver, whereas the plane and
            // rocket engines need a seated player.
            flying.setEngine(driver instanceof ServerPlayer || flying.airborne());
            flying.step();
        }
        PhysicsPlane flown = livePlane();
        if (flown != null) {
            flown.setEngine(driver instanceof ServerPlayer);
            flown.step();
        }
        PhysicsRocket fired = liveRocket();
        if (fired != null) {
            fired.setEngine(driver instanceof ServerPlayer);
            fired.step();
            // Tracked every tick so that save and a motor rebuild see the current fuel.
            savedFuel = fired.fuel();
        }
        PhysicsHover floating = liveHover();
        if (floating != null) {
            // A hover set to park stays powered when empty; otherwise power follows the driver.
            floating.setPower(driver instanceof ServerPlayer || hover.parkWhenEmpty);
            floating.step();
        }
    }

    /**
     * Sends one set of inputs to every live machine. Only the wheels look at which other machines
     * exist, and only they use the hand brake.
     */
    private void drive(PhysicsVehicle wheeled, float accelerate, float right, boolean handBrake, float lift) {
        PhysicsPlane flown = livePlane();
        PhysicsRocket fired = liveRocket();
        PhysicsHover floating = liveHover();
        if (wheeled != null) {
            if (flown != null) {
                // On a plane the wheels only steer, braking when lift is held down with the throttle closed.
                wheeled.control(0f, right, lift < 0f && flown.throttle() == 0f);
            } else if (fired != null || floating != null) {
                // Rockets and hovers keep their wheels braked.
                wheeled.control(0f, 0f, true);
            } else {
                wheeled.control(accelerate, right, handBrake);
            }
        }
        PhysicsBoat live = liveBoat();
        if (live != null) {
            // The boat takes only throttle and steering; lift and hand brake do not reach it.
            live.control(accelerate, right);
        }
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) {
            flying.control(lift, accelerate, right);
        }
        if (flown != null) {
            flown.control(lift, accelerate, right);
        }
        if (fired != null) {
            fired.control(lift, accelerate, right);
        }
        if (floating != null) {
            floating.control(lift, accelerate, right);
        }
    }

    /**
     * How submerged the given point on the body is, from 0 to 1.
     */
    private static float wet(ServerLevel level, PhysicsBody body, float x, float y, float z) {
        // Turns the body-local point into world coordinates before sampling blocks.
        Vector3d world = body.toWorld(new Vector3d(x, y, z), new Vector3d());
        // The block containing the point; it is mutable so the fallback below can move it down one
        // block.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos(
                Mth.floor(world.x), Mth.floor(world.y), Mth.floor(world.z));
        FluidState fluid = level.getFluidState(probe);
        if (!fluid.is(FluidTags.WATER)) {
            // A blade skimming the surface is still in the water.
            probe.move(Direction.DOWN);
            fluid = level.getFluidState(probe);
            if (!fluid.is(FluidTags.WATER)) {
                return 0f;
            }
        }
        // The surface is the water block's y plus its fluid height. Submersion rises linearly
        // across a 0.5 band centred on the point: with the surface at 64.8, a point at 64.7 gives
        // (64.8 − 64.45) / 0.5 = 0.7; one at 65.1 gives 0 and one at 64.4 gives 1.
        double surface = probe.getY() + fluid.getHeight(level, probe);
        return (float) Mth.clamp((surface - (world.y - 0.25)) / 0.5, 0.0, 1.0);
    }

    /**
     * The speedometer reads the first live machine.
     */
    float dashboardSpeed() {
        // Checked in a fixed order (helicopter, plane, rocket, hover, wheels, boat); the first
        // live machine wins, and 0 is returned when none is live.
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) {
            return flying.forwardSpeed();
        }
        PhysicsPlane flown = livePlane();
        if (flown != null) {
            return flown.airspeed();
        }
        PhysicsRocket fired = liveRocket();
        if (fired != null) {
            return fired.speed();
        }
        PhysicsHover floating = liveHover();
        if (floating != null) {
            return floating.forwardSpeed();
        }
        PhysicsVehicle wheeled = vehicle();
        if (wheeled != null) {
            return wheeled.forwardSpeed();
        }
        PhysicsBoat live = liveBoat();
        return live == null ? 0f : live.forwardSpeed();
    }

    /**
     * The tachometer reads whichever engine is turning.
     */
    float dashboardRpm() {
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) {
            return flying.rotorRpm();
        }
        PhysicsPlane flown = livePlane();
        if (flown != null) {
            // Throttle shares are shown as percentages, so 0.35 reads 35.
            return flown.throttle() * 100f;
        }
        PhysicsRocket fired = liveRocket();
        if (fired != null) {
            return fired.throttle() * 100f;
        }
        // A hover reports 0 here, so the braked wheels it may carry never drive the tachometer.
        if (liveHover() != null) {
            return 0f;
        }
        PhysicsVehicle wheeled = vehicle();
        if (wheeled != null) {
            return wheeled.engineRpm();
        }
        PhysicsBoat live = liveBoat();
        return live == null ? 0f : live.propellerRpm();
    }

    /**
     * What the dial beside the tachometer reads: climb rate for aircraft and hovers, fuel percentage for
     * rockets, and the gear for wheels.
     */
    int dashboardGear() {
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) {
            // Climb rate is rounded to a whole number to fit the integer dial.
            return Math.round(flying.climbRate());
        }
        PhysicsPlane flown = livePlane();
        if (flown != null) {
            return Math.round(flown.climbRate());
        }
        PhysicsRocket fired = liveRocket();
        if (fired != null) {
            // Fuel shows as a rounded percentage: 0.426 reads 43.
            return Math.round(fired.fuel() * 100f);
        }
        PhysicsHover floating = liveHover();
        if (floating != null) {
            return Math.round(floating.climbRate());
        }
        PhysicsVehicle wheeled = vehicle();
        // For wheels this is the live gear; without any live machine it is 0.
        return wheeled == null ? 0 : wheeled.gear();
    }

    /**
     * Records the latest control state from a player. tick uses it only while that player is the
     * first passenger.
     */
    void input(ServerPlayer player, float accelerate, float right, boolean handBrake, float lift, int shifts) {
        this.inputDriver = player.getId();
        // Each axis is clamped to [-1, 1], and NaN or infinity becomes 0.
        this.inputLift = Float.isFinite(lift) ? Math.max(-1f, Math.min(1f, lift)) : 0f;
        this.inputAccelerate = Float.isFinite(accelerate) ? Math.max(-1f, Math.min(1f, accelerate)) : 0f;
        this.inputRight = Float.isFinite(right) ? Math.max(-1f, Math.min(1f, right)) : 0f;
        this.inputHandBrake = handBrake;
        // Shifts add up across calls until tick applies them, capped at ±8: 7 pending plus 3 more
        // gives 8.
        this.pendingShifts = Math.max(-8, Math.min(8, this.pendingShifts + shifts));
    }

    public boolean wheelOnGround(int wheel) {
        PhysicsVehicle live = vehicle();
        // Without live wheels, the wheel queries report airborne, uncompressed and not slipping.
        return live != null && live.onGround(wheel);
    }

    public float wheelCompression(int wheel) {
        PhysicsVehicle live = vehicle();
        return live == null ? 0f : live.suspensionCompression(wheel);
    }

    /**
     * How much this wheel is slipping.
     */
    public float wheelSlip(int wheel) {
        PhysicsVehicle live = vehicle();
        return live == null ? 0f : live.slip(wheel);
    }

    /**
     * Packs three floats per wheel (steer angle, roll angle, suspension length) for clientWheels.
     * Without live wheels the array has the right size but holds only zeros.
     */
    float[] wheelData() {
        int count = wheelCount();
        float[] data = new float[count * 3];
        PhysicsVehicle live = vehicle();
        if (live == null) {
            return data;
        }
        for (int i = 0; i < count; i++) {
            data[i * 3] = live.steerAngle(i);
            data[i * 3 + 1] = live.rollAngle(i);
            data[i * 3 + 2] = live.suspensionLength(i);
        }
        return data;
    }

    void clientWheels(float[] data, float speed, float rpm, int gear) {
        // If the wheel count changed, the new data also becomes the previous data, so the first
        // interpolation stays still and never indexes arrays of different lengths.
        this.previous = wheels.length == data.length ? wheels : data;
        this.wheels = data;
        this.speed = speed;
        this.rpm = rpm;
        this.gear = gear;
    }

    public float speed() {
        return speed;
    }

    public float rpm() {
        return rpm;
    }

    public int gear() {
        return gear;
    }

    /**
     * The placement of one wheel this frame: its centre on the body and its rotation from steering and
     * rolling, interpolated between the last two updates.
     */
    public void wheelPose(int wheel, float partialTick, Vector3f centreOut, Quaternionf turnOut) {
        float[] w = settings.wheels().get(wheel);
        float steer = 0f, roll = 0f;
        // Default suspension length, used when no data covers this wheel yet.
        float suspension = settings.suspensionMaxOf(wheel) - 0.1f;
        int i = wheel * 3;
        // Interpolation only runs when this wheel's three entries exist; previous has the same
        // length as wheels, so it is safe to index too.
        if (i + 2 < wheels.length) {
            steer = previous[i] + (wheels[i] - previous[i]) * partialTick;
            float turn = wheels[i + 1] - previous[i + 1];
            // Wraps the roll change into [-π, π] so the wheel turns the short way. From 6.2 to
            // 0.1, the raw change −6.1 becomes about 0.18, so roll goes on forward past 6.2
            // instead of spinning back.
            turn -= (float) (2 * Math.PI) * Math.round(turn / (2 * Math.PI));
            roll = previous[i + 1] + turn * partialTick;
            suspension = previous[i + 2] + (wheels[i + 2] - previous[i + 2]) * partialTick;
        }
        // The wheel centre hangs below its mount by the interpolated suspension length.
        centreOut.set(w[0], w[1] - suspension, w[2]);
        // Yaw by the steer angle first, then roll about the wheel's own X axis.
        turnOut.rotationY(steer).rotateX(roll);
    }

    // --- Network and persistence ----------------------------------------------------------------

    void writeSpawn(FriendlyByteBuf buf) {
        // The field order here must match readSpawn exactly. Each optional machine is written as a
        // presence flag followed by a length-prefixed float array. Ballast, fuel and gear are not
        // sent.
        buf.writeFloat(seat.x);
        buf.writeFloat(seat.y);
        buf.writeFloat(seat.z);
        // Sent as the numeric block-state id, which readSpawn resolves with Block.stateById.
        buf.writeVarInt(Block.getId(wheelState));
        float[] values = settings.toArray();
        buf.writeVarInt(values.length);
        for (float v : values) {
            buf.writeFloat(v);
        }
        List<VehicleSettings.Wheel> list = settings.wheelSpecs();
        buf.writeVarInt(list.size());
        // Wheel specs carry no per-wheel length; readSpawn reads Wheel.ARRAY_LENGTH floats for
        // each one.
        for (VehicleSettings.Wheel w : list) {
            for (float v : w.toArray()) {
                buf.writeFloat(v);
            }
        }
        buf.writeBoolean(boat != null);
        if (boat != null) {
            float[] hull = boat.toArray();
            buf.writeVarInt(hull.length);
            for (float v : hull) {
                buf.writeFloat(v);
            }
        }
        buf.writeBoolean(helicopter != null);
        if (helicopter != null) {
            float[] rotor = helicopter.toArray();
            buf.writeVarInt(rotor.length);
            for (float v : rotor) {
                buf.writeFloat(v);
            }
        }
        buf.writeBoolean(plane != null);
        if (plane != null) {
            float[] wings = plane.toArray();
            buf.writeVarInt(wings.length);
            for (float v : wings) {
                buf.writeFloat(v);
            }
        }
        buf.writeBoolean(rocket != null);
        if (rocket != null) {
            float[] motor = rocket.toArray();
            buf.writeVarInt(motor.length);
            for (float v : motor) {
                buf.writeFloat(v);
            }
        }
        buf.writeBoolean(hover != null);
        if (hover != null) {
            float[] drive = hover.toArray();
            buf.writeVarInt(drive.length);
            for (float v : drive) {
                buf.writeFloat(v);
            }
        }
    }

    static GroupVehicle readSpawn(FriendlyByteBuf buf) {
        float x = buf.readFloat(), y = buf.readFloat(), z = buf.readFloat();
        BlockState wheel = Block.stateById(buf.readVarInt());
        // Every length read here is capped at 256 before the array is allocated.
        float[] values = new float[Math.min(buf.readVarInt(), 256)];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf.readFloat();
        }
        VehicleSettings settings = new VehicleSettings().readArray(values);
        int count = Math.min(buf.readVarInt(), 256);
        for (int i = 0; i < count; i++) {
            float[] spec = new float[VehicleSettings.Wheel.ARRAY_LENGTH];
            for (int k = 0; k < spec.length; k++) {
                spec[k] = buf.readFloat();
            }
            settings.addWheel(spec);
        }
        // Built with the wheel constructor, then each optional machine's settings are assigned
        // directly.
        GroupVehicle vehicle = new GroupVehicle(settings, x, y, z);
        vehicle.wheelState = wheel;
        if (buf.readBoolean()) {
            float[] hull = new float[Math.min(buf.readVarInt(), 256)];
            for (int i = 0; i < hull.length; i++) {
                hull[i] = buf.readFloat();
            }
            vehicle.boat = new BoatSettings().readArray(hull);
        }
        if (buf.readBoolean()) {
            float[] rotor = new float[Math.min(buf.readVarInt(), 256)];
            for (int i = 0; i < rotor.length; i++) {
                rotor[i] = buf.readFloat();
            }
            vehicle.helicopter = new HelicopterSettings().readArray(rotor);
        }
        if (buf.readBoolean()) {
            float[] wings = new float[Math.min(buf.readVarInt(), 256)];
            for (int i = 0; i < wings.length; i++) {
                wings[i] = buf.readFloat();
            }
            vehicle.plane = new PlaneSettings().readArray(wings);
        }
        if (buf.readBoolean()) {
            float[] motor = new float[Math.min(buf.readVarInt(), 256)];
            for (int i = 0; i < motor.length; i++) {
                motor[i] = buf.readFloat();
            }
            vehicle.rocket = new RocketSettings().readArray(motor);
        }
        if (buf.readBoolean()) {
            float[] drive = new float[Math.min(buf.readVarInt(), 256)];
            for (int i = 0; i < drive.length; i++) {
                drive[i] = buf.readFloat();
            }
            vehicle.hover = new HoverSettings().readArray(drive);
        }
        return vehicle;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Floats are stored as raw int bits, so every value, NaN included, comes back bit for bit
        // through bitsFloat.
        tag.putIntArray("Settings", floatBits(settings.toArray()));
        tag.putIntArray("Gears", floatBits(settings.gearRatios));
        tag.putIntArray("ReverseGears", floatBits(settings.reverseGearRatios));
        List<VehicleSettings.Wheel> specs = settings.wheelSpecs();
        // All wheel specs are flattened into one array of back-to-back Wheel.ARRAY_LENGTH runs,
        // which loadSettings splits apart again.
        float[] all = new float[specs.size() * VehicleSettings.Wheel.ARRAY_LENGTH];
        for (int i = 0; i < specs.size(); i++) {
            System.arraycopy(specs.get(i).toArray(), 0, all, i * VehicleSettings.Wheel.ARRAY_LENGTH,
                    VehicleSettings.Wheel.ARRAY_LENGTH);
        }
        tag.putIntArray("Wheels2", floatBits(all));
        // The seat goes through GroupJoints as a long array; load reads it back with
        // GroupJoints.numbers.
        tag.putLongArray("Seat", GroupJoints.bits(seat.x, seat.y, seat.z));
        // Saved by registry name rather than numeric id.
        tag.putString("WheelBlock", BuiltInRegistries.BLOCK.getKey(wheelState.getBlock()).toString());
        // Written only when there is ballast; load treats a missing or short entry as none.
        if (ballast > 0f) {
            tag.putIntArray("Ballast", floatBits(new float[]{ballast, ballastMin.x, ballastMin.y, ballastMin.z,
                    ballastMax.x, ballastMax.y, ballastMax.z}));
        }
        if (boat != null) {
            tag.putIntArray("Boat", floatBits(boat.toArray()));
        }
        if (helicopter != null) {
            tag.putIntArray("Helicopter", floatBits(helicopter.toArray()));
        }
        if (plane != null) {
            tag.putIntArray("Plane", floatBits(plane.toArray()));
        }
        if (rocket != null) {
            tag.putIntArray("Rocket", floatBits(rocket.toArray()));
            // Fuel is saved only with a rocket; load defaults to a full tank when the key is
            // absent.
            tag.putFloat("RocketFuel", savedFuel);
        }
        if (hover != null) {
            tag.putIntArray("Hover", floatBits(hover.toArray()));
        }
        PhysicsVehicle live = vehicle();
        // Gear is kept only for a manual gearbox, preferring the live wheels' gear over savedGear.
        if (settings.manualGearbox) {
            tag.putInt("Gear", live != null ? live.gear() : savedGear);
        }
        return tag;
    }

    static GroupVehicle load(CompoundTag tag) {
        // The presence of the Settings key selects the current layout; otherwise the Wheels,
        // Tuning and Tuning2 keys are read.
        VehicleSettings s = tag.contains("Settings") ? loadSettings(tag) : loadLegacySettings(tag);
        BoatSettings boat = tag.contains("Boat")
                ? new BoatSettings().readArray(bitsFloat(tag.getIntArray("Boat").orElse(new int[0]))) : null;
        HelicopterSettings helicopter = tag.contains("Helicopter")
                ? new HelicopterSettings().readArray(bitsFloat(tag.getIntArray("Helicopter").orElse(new int[0]))) : null;
        PlaneSettings plane = tag.contains("Plane")
                ? new PlaneSettings().readArray(bitsFloat(tag.getIntArray("Plane").orElse(new int[0]))) : null;
        RocketSettings rocket = tag.contains("Rocket")
                ? new RocketSettings().readArray(bitsFloat(tag.getIntArray("Rocket").orElse(new int[0]))) : null;
        HoverSettings hover = tag.contains("Hover")
                ? new HoverSettings().readArray(bitsFloat(tag.getIntArray("Hover").orElse(new int[0]))) : null;
        // Returns null when there is nothing to simulate: either the second path found no wheel
        // data, or there are no wheels and no other machine.
        if (s == null || s.wheelCount() == 0 && boat == null && helicopter == null && plane == null && rocket == null && hover == null) {
            return null;
        }
        double[] seat = GroupJoints.numbers(tag.getLongArray("Seat").orElse(new long[0]), 3);
        GroupVehicle vehicle = new GroupVehicle(s, (float) seat[0], (float) seat[1], (float) seat[2]);
        vehicle.boat = boat;
        vehicle.helicopter = helicopter;
        vehicle.plane = plane;
        vehicle.rocket = rocket;
        vehicle.hover = hover;
        vehicle.savedFuel = tag.getFloatOr("RocketFuel", 1f);
        // An unparsable name gives null, and the wheel state then stays air.
        Identifier id = Identifier.tryParse(tag.getStringOr("WheelBlock", "minecraft:air"));
        if (id != null) {
            vehicle.wheelState = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        }
        float[] ballast = bitsFloat(tag.getIntArray("Ballast").orElse(new int[0]));
        // Ballast needs all seven numbers; ballast() then clamps the weight.
        if (ballast.length >= 7) {
            vehicle.ballast(ballast[0], ballast[1], ballast[2], ballast[3], ballast[4], ballast[5], ballast[6]);
        }
        // Falls back to the constructor's gear of 1 when the tag has no Gear.
        vehicle.savedGear = tag.getIntOr("Gear", vehicle.savedGear);
        return vehicle;
    }

    private static VehicleSettings loadSettings(CompoundTag tag) {
        VehicleSettings s = new VehicleSettings().readArray(bitsFloat(tag.getIntArray("Settings").orElse(new int[0])));
        float[] gears = bitsFloat(tag.getIntArray("Gears").orElse(new int[0]));
        float[] reverse = bitsFloat(tag.getIntArray("ReverseGears").orElse(new int[0]));
        // Gear ratio arrays replace the defaults only when the tag actually holds some.
        if (gears.length > 0) {
            s.gearRatios = gears;
        }
        if (reverse.length > 0) {
            s.reverseGearRatios = reverse;
        }
        float[] all = bitsFloat(tag.getIntArray("Wheels2").orElse(new int[0]));
        // Reads whole Wheel.ARRAY_LENGTH chunks only; a trailing leftover shorter than that is
        // ignored.
        for (int length = VehicleSettings.Wheel.ARRAY_LENGTH, i = 0; i + length <= all.length; i += length) {
            float[] a = new float[length];
            System.arraycopy(all, i, a, 0, length);
            s.addWheel(a);
        }
        return s;
    }

    private static VehicleSettings loadLegacySettings(CompoundTag tag) {
        long[] wheelBits = tag.getLongArray("Wheels").orElse(new long[0]);
        // Fewer than four numbers means no wheels, and load then returns null.
        if (wheelBits.length < 4) {
            return null;
        }
        double[] w = GroupJoints.numbers(wheelBits, wheelBits.length);
        double[] t = GroupJoints.numbers(tag.getLongArray("Tuning").orElse(new long[0]), 11);
        VehicleSettings s = new VehicleSettings();
        long[] specBits = tag.getLongArray("WheelSpecs").orElse(new long[0]);
        // Full wheel specs take priority. Otherwise wheels are built from groups of four numbers:
        // three floats and a flag that is true for any nonzero value.
        if (specBits.length >= VehicleSettings.Wheel.ARRAY_LENGTH) {
            for (int i = 0; i + VehicleSettings.Wheel.ARRAY_LENGTH <= specBits.length; i += VehicleSettings.Wheel.ARRAY_LENGTH) {
                float[] a = new float[VehicleSettings.Wheel.ARRAY_LENGTH];
                for (int k = 0; k < VehicleSettings.Wheel.ARRAY_LENGTH; k++) {
                    // These longs are read as double bits and narrowed to float.
                    a[k] = (float) Double.longBitsToDouble(specBits[i + k]);
                }
                s.addWheel(a);
            }
        } else {
            for (int i = 0; i + 3 < w.length; i += 4) {
                s.wheel((float) w[i], (float) w[i + 1], (float) w[i + 2], w[i + 3] != 0);
            }
        }
        // The eleven tuning values are applied in a fixed order, and only when the first one is
        // positive.
        if (t[0] > 0) {
            s.wheelRadius = (float) t[0];
            s.wheelWidth = (float) t[1];
            s.suspensionMin = (float) t[2];
            s.suspensionMax = (float) t[3];
            s.suspensionFrequency = (float) t[4];
            s.suspensionDamping = (float) t[5];
            s.maxSteerAngle = (float) t[6];
            s.engineTorque = (float) t[7];
            s.brakeTorque = (float) t[8];
            s.handBrakeTorque = (float) t[9];
            s.maxRpm = (float) t[10];
        }
        double[] t2 = GroupJoints.numbers(tag.getLongArray("Tuning2").orElse(new long[0]), 4);
        // Applied only when the second value is positive; the first entry is not used here.
        if (t2[1] > 0) {
            s.limitedSlipRatio = (float) t2[1];
            s.differentialRatio = (float) t2[2];
            s.steerFalloffSpeed = (float) t2[3];
        }
        return s;
    }

    /**
     * Uses raw bits so that NaN payloads are kept; bitsFloat is the exact inverse.
     */
    private static int[] floatBits(float[] values) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = Float.floatToRawIntBits(values[i]);
        }
        return out;
    }

    private static float[] bitsFloat(int[] bits) {
        float[] out = new float[bits.length];
        for (int i = 0; i < bits.length; i++) {
            out[i] = Float.intBitsToFloat(bits[i]);
        }
        return out;
    }
}
