package com.brarira.zarith.core.physics;

import com.github.branelia.joltjni.Body;
import com.github.branelia.joltjni.BodyCreationSettings;
import com.github.branelia.joltjni.BodyInterface;
import com.github.branelia.joltjni.BoxShape;
import com.github.branelia.joltjni.BoxShapeSettings;
import com.github.branelia.joltjni.BroadPhaseLayerInterfaceTable;
import com.github.branelia.joltjni.CollisionGroup;
import com.github.branelia.joltjni.DistanceConstraintSettings;
import com.github.branelia.joltjni.FixedConstraintSettings;
import com.github.branelia.joltjni.GroupFilterTable;
import com.github.branelia.joltjni.GroupFilterTableRef;
import com.github.branelia.joltjni.HingeConstraint;
import com.github.branelia.joltjni.HingeConstraintSettings;
import com.github.branelia.joltjni.LinearCurve;
import com.github.branelia.joltjni.MassProperties;
import com.github.branelia.joltjni.Mat44;
import com.github.branelia.joltjni.MotionProperties;
import com.github.branelia.joltjni.MotorcycleController;
import com.github.branelia.joltjni.MotorcycleControllerSettings;
import com.github.branelia.joltjni.MutableCompoundShape;
import com.github.branelia.joltjni.ObjectLayerPairFilterTable;
import com.github.branelia.joltjni.ObjectVsBroadPhaseLayerFilterTable;
import com.github.branelia.joltjni.OffsetCenterOfMassShapeSettings;
import com.github.branelia.joltjni.PhysicsSettings;
import com.github.branelia.joltjni.PhysicsSystem;
import com.github.branelia.joltjni.PointConstraintSettings;
import com.github.branelia.joltjni.Quat;
import com.github.branelia.joltjni.RVec3;
import com.github.branelia.joltjni.RotatedTranslatedShapeSettings;
import com.github.branelia.joltjni.ShapeRefC;
import com.github.branelia.joltjni.ShapeResult;
import com.github.branelia.joltjni.StaticCompoundShapeSettings;
import com.github.branelia.joltjni.TrackedVehicleController;
import com.github.branelia.joltjni.TrackedVehicleControllerSettings;
import com.github.branelia.joltjni.TwoBodyConstraint;
import com.github.branelia.joltjni.TwoBodyConstraintSettings;
import com.github.branelia.joltjni.Vec3;
import com.github.branelia.joltjni.VehicleCollisionTesterCastCylinder;
import com.github.branelia.joltjni.VehicleConstraint;
import com.github.branelia.joltjni.VehicleConstraintSettings;
import com.github.branelia.joltjni.VehicleDifferentialSettings;
import com.github.branelia.joltjni.VehicleTrackSettings;
import com.github.branelia.joltjni.Wheel;
import com.github.branelia.joltjni.WheelSettings;
import com.github.branelia.joltjni.WheelSettingsTv;
import com.github.branelia.joltjni.WheelSettingsWv;
import com.github.branelia.joltjni.WheeledVehicleController;
import com.github.branelia.joltjni.WheeledVehicleControllerSettings;
import com.github.branelia.joltjni.enumerate.EActivation;
import com.github.branelia.joltjni.enumerate.EConstraintSpace;
import com.github.branelia.joltjni.enumerate.EMotionQuality;
import com.github.branelia.joltjni.enumerate.EMotionType;
import com.github.branelia.joltjni.enumerate.EMotorState;
import com.github.branelia.joltjni.enumerate.ESpringMode;
import com.github.branelia.joltjni.enumerate.ETransmissionMode;
import com.github.branelia.joltjni.readonly.ConstShape;
import com.brarira.zarith.core.jolt.ZarithJolt;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * One physics world.
 *
 * <p>Dynamic {@link PhysicsBody} instances are simulated against terrain that is built on demand
 * from the {@link TerrainSource}, only around each body. Terrain cells are reference-counted per
 * block and grouped into {@code 16×16×16} sections; a section's collision is rebuilt as static
 * bodies, at most once per step, when its cells change. A cell whose block and six neighbours are
 * all full cubes is buried and gets no collision.
 */
public final class PhysicsSpace {

    /** Fixed simulation step, in seconds. */
    public static final float STEP_SECONDS = 1.0F / 20.0F;
    /** Collision sub-steps per step. */
    private static final int COLLISION_STEPS = 2;

    private static final int LAYER_STATIC = 0;
    private static final int LAYER_MOVING = 1;
    /** Static terrain made of soft blocks. */
    private static final int LAYER_STATIC_SOFT = 2;
    /**
     * Bodies that pass through soft terrain (see {@link BodySettings#passesSoftTerrain}): they
     * collide with moving and passing bodies and with ordinary static terrain.
     */
    private static final int LAYER_PASSING = 3;

    private static final int MAX_BODIES = 65536;
    private static final int MAX_BODY_PAIRS = 65536;
    private static final int MAX_CONTACT_CONSTRAINTS = 32768;

    /** How many new static bodies are added before the broadphase is re-optimised. */
    private static final int OPTIMIZE_BROADPHASE_AFTER_STATIC_ADDS = 512;

    /** A cell idle for longer than this is released from the terrain. */
    private static final int TERRAIN_TTL_TICKS = 100;

    /** Upper bound on how far ahead of its bounds the terrain is built, per step. Blocks are 1 m. */
    private static final int MAX_LOOKAHEAD = 12;

    /** Largest terrain region a body may hold on any axis; beyond it the region is clamped. */
    private static final int MAX_REGION_SPAN = 96;

    /**
     * Cells {@linkplain #validateTerrain(PhysicsBody) examined} per probe of an awake body; larger
     * regions are split into slices checked on successive probes.
     */
    private static final int VALIDATE_BUDGET = 8192;

    /** The same budget for a sleeping body. */
    private static final int SLEEPING_VALIDATE_BUDGET = 2048;

    /** How many ticks pass between validation slices of an awake body. */
    private static final int ACTIVE_VALIDATE_INTERVAL = 2;

    /** How many ticks pass between validation slices of a sleeping body. */
    private static final int SLEEPING_VALIDATE_INTERVAL = 20;

    private final BroadPhaseLayerInterfaceTable layerMap;
    private final ObjectLayerPairFilterTable objectPairFilter;
    private final ObjectVsBroadPhaseLayerFilterTable objectVsBroadPhaseFilter;

    private final PhysicsSystem system;
    private final BodyInterface bodyInterface;

    private final String name;
    private final List<PhysicsBody> bodies = new ArrayList<>();
    private final Long2ObjectOpenHashMap<TerrainCell> cells = new Long2ObjectOpenHashMap<>();
    /** Cells that dropped to zero owners, in order, with the tick of each in {@link #unusedTicks}. */
    private final LongArrayFIFOQueue unusedCells = new LongArrayFIFOQueue();
    private final IntArrayFIFOQueue unusedTicks = new IntArrayFIFOQueue();

    /** Terrain sections by packed section coordinates, each with the static bodies built from it. */
    private final Long2ObjectOpenHashMap<TerrainSection> sections = new Long2ObjectOpenHashMap<>();

    /** Sections whose resident columns have changed and whose body is awaiting a rebuild. */
    private final List<TerrainSection> dirtySections = new ArrayList<>();

    /** Reused column shapes, keyed by their quantised half-extents. */
    private final Long2ObjectOpenHashMap<BoxShape> internedBoxes = new Long2ObjectOpenHashMap<>();

    /** All joints, across all bodies, each listed once. */
    private final List<PhysicsJoint> joints = new ArrayList<>();

    /** All live vehicles. */
    private final List<PhysicsVehicle> vehicles = new ArrayList<>();

    /** Scratch for {@link #updateTerrain}. */
    private final Vector3f scratchVelocity = new Vector3f();

    /**
     * Group filter tables for bodies joined by non-colliding joints, one per connected cluster.
     * The old tables are closed once every body has been moved to the new ones.
     */
    private List<GroupFilterTableRef> filterTables = new ArrayList<>();
    /** The bodies the current filter tables were built for. */
    private List<PhysicsBody> filtered = new ArrayList<>();
    private boolean filtersDirty;

    private int staticAddsSinceOptimize;

    private int tick;
    private boolean paused;
    private boolean destroyed;
    /** Wall time of the last step, in nanoseconds; {@code 0} before any step has run. */
    private long lastStepNanos;

    /** Retained gravity vector. */
    private float gravityX;
    private float gravityY = -9.81F;
    private float gravityZ;

    /** One column of resident collision, shared by every body whose bounds overlap it. */
    private static final class TerrainCell {
        float[] boxes = NO_BOXES;
        float friction;
        boolean soft;
        Object token;
        int refCount;
        /** Tick the cell last dropped to zero owners, or {@code -1} while it is owned. */
        int unusedSince = -1;
    }

    private static final float[] NO_BOXES = new float[0];

    /** Widest tyre a motorcycle wheel gets, metres. */
    private static final float MAX_MOTORCYCLE_TYRE_WIDTH = 0.1F;

    private static final class TerrainSection {
        /** 16×16×16 cells. */
        final TerrainCell[] cells = new TerrainCell[4096];
        final List<Integer> bodyIds = new ArrayList<>(1);
        final int x;
        final int y;
        final int z;
        int count;
        boolean dirty;

        TerrainSection(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public PhysicsSpace(String name, TerrainSource terrain) {
        if (!ZarithJolt.isReady()) {
            throw new IllegalStateException("Jolt is not loaded: " + ZarithJolt.failureReason());
        }
        this.name = name;
        this.terrain = terrain;

        layerMap = new BroadPhaseLayerInterfaceTable(4, 2);
        layerMap.mapObjectToBroadPhaseLayer(LAYER_STATIC, 0);
        layerMap.mapObjectToBroadPhaseLayer(LAYER_STATIC_SOFT, 0);
        layerMap.mapObjectToBroadPhaseLayer(LAYER_MOVING, 1);
        layerMap.mapObjectToBroadPhaseLayer(LAYER_PASSING, 1);

        objectPairFilter = new ObjectLayerPairFilterTable(4);
        pair(LAYER_MOVING, LAYER_MOVING);
        pair(LAYER_MOVING, LAYER_STATIC);
        pair(LAYER_MOVING, LAYER_STATIC_SOFT);
        pair(LAYER_MOVING, LAYER_PASSING);
        pair(LAYER_PASSING, LAYER_PASSING);
        pair(LAYER_PASSING, LAYER_STATIC);

        objectVsBroadPhaseFilter =
                new ObjectVsBroadPhaseLayerFilterTable(layerMap, 4, objectPairFilter, 2);

        system = new PhysicsSystem();
        system.init(
                MAX_BODIES,
                0,
                MAX_BODY_PAIRS,
                MAX_CONTACT_CONSTRAINTS,
                layerMap,
                objectVsBroadPhaseFilter,
                objectPairFilter);

        bodyInterface = system.getBodyInterfaceNoLock();

        PhysicsSettings settings = system.getPhysicsSettings();
        settings.setAllowSleeping(true);
        settings.setPenetrationSlop(0.01F);
        system.setPhysicsSettings(settings);
        system.setGravity(gravityX, gravityY, gravityZ);

        ZarithJolt.LOGGER.info("Zarith: physics space created for {}", name);
    }

    private void pair(int a, int b) {
        objectPairFilter.enableCollision(a, b);
        objectPairFilter.enableCollision(b, a);
    }

    BodyInterface bodyInterface() {
        return bodyInterface;
    }

    public String name() {
        return name;
    }

    // ---------------------------------------------------------------------------------------
    //  Bodies
    // ---------------------------------------------------------------------------------------

    public PhysicsBody createBody(BodyShape shape, BodySettings settings) {
        if (destroyed || !shape.hasCollider()) {
            return null;
        }
        Built built = build(shape, settings.density);
        if (built == null) {
            return null;
        }

        BodyCreationSettings creation = new BodyCreationSettings(
                built.shape,
                new RVec3(settings.position.x, settings.position.y, settings.position.z),
                new Quat(settings.rotation.x, settings.rotation.y, settings.rotation.z, settings.rotation.w),
                EMotionType.Dynamic,
                settings.passesSoftTerrain ? LAYER_PASSING : LAYER_MOVING);
        creation.setFriction(settings.friction);
        creation.setRestitution(settings.restitution);
        creation.setLinearDamping(settings.linearDamping);
        creation.setAngularDamping(settings.angularDamping);
        creation.setGravityFactor(settings.gravityFactor);
        creation.setAllowSleeping(true);
        // Speed cap; bodies that ask for it also get swept collision against tunnelling.
        creation.setMaxLinearVelocity(120.0F);
        if (settings.continuousCollision) {
            creation.setMotionQuality(EMotionQuality.LinearCast);
        }
        creation.setLinearVelocity(new Vec3(settings.linearVelocity.x, settings.linearVelocity.y, settings.linearVelocity.z));
        creation.setAngularVelocity(new Vec3(settings.angularVelocity.x, settings.angularVelocity.y, settings.angularVelocity.z));

        Body body = bodyInterface.createBody(creation);
        if (body == null) {
            ZarithJolt.LOGGER.error("Zarith: Jolt refused a body in {}; the {}-body budget is full", name, MAX_BODIES);
            return null;
        }
        if (built.mass != null) {
            applyMass(body, built.mass);
        }
        bodyInterface.addBody(body.getId(), settings.awake ? EActivation.Activate : EActivation.DontActivate);

        PhysicsBody physicsBody = new PhysicsBody(this, body, built.total, settings.gravityFactor);
        physicsBody.setShape(built.shape, built.total);
        physicsBody.takeParts(built.parts, built.partShapes, built.partNumbers, built.partBase);
        physicsBody.density = settings.density;
        physicsBody.nextValidateTick = tick;
        bodies.add(physicsBody);
        return physicsBody;
    }

    public void destroyBody(PhysicsBody body) {
        if (body == null || body.destroyed || body.space != this) {
            return;
        }
        // Joints and vehicles go before the body they are built on.
        for (PhysicsJoint joint : new ArrayList<>(body.joints)) {
            destroyJoint(joint);
        }
        if (body.vehicle != null) {
            destroyVehicle(body.vehicle);
        }
        body.destroyed = true;
        bodies.remove(body);
        releaseAllTerrain(body);
        if (destroyed) {
            return;
        }
        bodyInterface.removeBody(body.id);
        bodyInterface.destroyBody(body.id);
    }

    public List<PhysicsBody> bodies() {
        return Collections.unmodifiableList(bodies);
    }

    /**
     * Replaces a body's collision shape in place, keeping the same body, with mass, parts, joints
     * and vehicle rebuilt for the new geometry. Returns {@code false} and changes nothing when the
     * new shape has no collider or cannot be built.
     */
    public boolean reshape(PhysicsBody body, BodyShape shape) {
        if (destroyed || body.destroyed || body.space != this || !shape.hasCollider()) {
            return false;
        }
        Built built = build(shape, body.density);
        if (built == null) {
            return false;
        }
        bodyInterface.setShape(body.id, built.shape, true, EActivation.Activate);
        if (built.mass != null) {
            applyMass(body.body, built.mass);
        }
        body.setShape(built.shape, built.total);
        body.takeParts(built.parts, built.partShapes, built.partNumbers, built.partBase);
        if (body.partsDirty) {
            applyParts(body);
        }
        // Every joint anchor was expressed against the old shape.
        for (PhysicsJoint joint : body.joints) {
            rebuildJoint(joint);
        }
        // A vehicle's wheels were set up for the old shape and mass.
        if (body.vehicle != null) {
            removeVehicleConstraint(body.vehicle);
            buildVehicle(body.vehicle);
        }
        return true;
    }

    /**
     * A built shape: the shape to hand Jolt, the mass to give the body afterwards (or
     * {@code null} to let Jolt derive it), and, when the shape has posable parts, the mutable
     * compound and the part shapes needed to pose them later.
     */
    private record Built(ConstShape shape, MassProperties mass, float total, MutableCompoundShape parts,
                         ConstShape[] partShapes, int[] partNumbers, int partBase) {
        Built(ConstShape shape, MassProperties mass, float total) {
            this(shape, mass, total, null, null, null, 0);
        }
    }

    /**
     * Poses one movable part of a body. The body must have been built from a {@link BodyShape}
     * that declared it. A pose that has not changed since the last one does nothing; a changed one
     * is applied at the next step.
     */
    public void posePart(PhysicsBody body, int part, float px, float py, float pz, float qx, float qy, float qz, float qw) {
        if (destroyed || body.destroyed || body.space != this || body.partNumbers == null) {
            return;
        }
        for (int i = 0; i < body.partNumbers.length; i++) {
            if (body.partNumbers[i] != part) {
                continue;
            }
            float[] pose = body.partPoses[i];
            float dot = Math.abs(pose[3] * qx + pose[4] * qy + pose[5] * qz + pose[6] * qw);
            float dx = pose[0] - px;
            float dy = pose[1] - py;
            float dz = pose[2] - pz;
            if (dot > 0.99999F && dx * dx + dy * dy + dz * dz < 1e-6F) {
                return;
            }
            pose[0] = px;
            pose[1] = py;
            pose[2] = pz;
            pose[3] = qx;
            pose[4] = qy;
            pose[5] = qz;
            pose[6] = qw;
            body.partsDirty = true;
            return;
        }
    }

    /**
     * Rebuilds the compound from the body's part poses: the old part members are removed and
     * re-added at their new poses, then the body is notified that its shape changed.
     */
    private void applyParts(PhysicsBody body) {
        body.partsDirty = false;
        MutableCompoundShape parts = body.parts;
        int n = body.partShapes.length;
        for (int i = n - 1; i >= 0; i--) {
            parts.removeShape(body.partBase + i);
        }
        for (int i = 0; i < n; i++) {
            float[] p = body.partPoses[i];
            parts.addShape(new Vec3(p[0], p[1], p[2]), new Quat(p[3], p[4], p[5], p[6]), body.partShapes[i]);
        }
        bodyInterface.notifyShapeChanged(body.id, body.shapeCentre, false, EActivation.Activate);
    }

    private Built build(BodyShape shape, float density) {
        if (shape.uniform()) {
            ConstShape plain = buildShape(shape, density);
            return plain == null ? null : new Built(plain, null, (float) shape.mass(density));
        }
        return buildMixed(shape, density);
    }

    /**
     * A shape built from boxes of different densities, non-colliding boxes or posable parts.
     * Mass and inertia come from every box, colliding or not; only colliding boxes get shapes.
     * Colliding boxes of the body itself form one shape, and each part's boxes form their own
     * member of a mutable compound. The centre of mass is moved to the mass-weighted centre.
     */
    private Built buildMixed(BodyShape shape, float density) {
        double total = 0;
        double cx = 0;
        double cy = 0;
        double cz = 0;
        // Boxes with collision enabled.
        List<float[]> colliding = new ArrayList<>();
        for (float[] b : shape.boxes) {
            double mass = 8.0 * b[3] * b[4] * b[5] * (Float.isNaN(b[6]) ? density : b[6]);
            total += mass;
            cx += mass * b[0];
            cy += mass * b[1];
            cz += mass * b[2];
            if (b[7] != 0.0F) {
                colliding.add(b);
            }
        }
        if (total <= 0) {
            return null;
        }
        cx /= total;
        cy /= total;
        cz /= total;

        // Inertia about the mass-weighted centre, summed per box as its own solid box.
        double ixx = 0;
        double iyy = 0;
        double izz = 0;
        double ixy = 0;
        double ixz = 0;
        double iyz = 0;
        for (float[] b : shape.boxes) {
            double mass = 8.0 * b[3] * b[4] * b[5] * (Float.isNaN(b[6]) ? density : b[6]);
            double sx = 2.0 * b[3];
            double sy = 2.0 * b[4];
            double sz = 2.0 * b[5];
            double dx = b[0] - cx;
            double dy = b[1] - cy;
            double dz = b[2] - cz;
            // The box's own inertia turns with the box: R diag R^T.
            Matrix3d turn = new Matrix3d().set(new Quaterniond(b[8], b[9], b[10], b[11]));
            Matrix3d own = new Matrix3d(turn).scale((sy * sy + sz * sz) / 12.0, (sx * sx + sz * sz) / 12.0,
                    (sx * sx + sy * sy) / 12.0).mul(turn.transpose());
            ixx += mass * (own.m00() + dy * dy + dz * dz);
            iyy += mass * (own.m11() + dx * dx + dz * dz);
            izz += mass * (own.m22() + dx * dx + dy * dy);
            ixy += mass * (own.m10() - dx * dy);
            ixz += mass * (own.m20() - dx * dz);
            iyz += mass * (own.m21() - dy * dz);
        }

        // What collides splits by part: zero is the body, anything else answers to that part's
        // pose. The body's unrotated colliders are merged among themselves.
        List<float[]> plain = new ArrayList<>();
        List<float[]> fixed = new ArrayList<>();
        TreeMap<Integer, List<float[]>> byPart = new TreeMap<>();
        for (float[] b : colliding) {
            int part = (int) b[12];
            if (part != 0) {
                byPart.computeIfAbsent(part, k -> new ArrayList<>()).add(b);
            } else if (BodyShape.turned(b)) {
                fixed.add(b);
            } else {
                plain.add(b);
            }
        }
        // Merged boxes come back with an identity rotation.
        for (float[] m : mergeBoxes(plain)) {
            fixed.add(new float[]{m[0], m[1], m[2], m[3], m[4], m[5], 0, 1, 0, 0, 0, 1, 0});
        }

        MutableCompoundShape parts = null;
        ConstShape[] partShapes = null;
        int[] partNumbers = null;
        int partBase = 0;
        ConstShape solid;
        if (byPart.isEmpty()) {
            solid = group(fixed);
        } else {
            parts = new MutableCompoundShape();
            Vec3 origin = new Vec3();
            Quat identity = new Quat();
            if (!fixed.isEmpty()) {
                ConstShape own = group(fixed);
                if (own == null) {
                    return null;
                }
                parts.addShape(origin, identity, own);
                partBase = 1;
            }
            partShapes = new ConstShape[byPart.size()];
            partNumbers = new int[byPart.size()];
            int i = 0;
            for (Map.Entry<Integer, List<float[]>> e : byPart.entrySet()) {
                partShapes[i] = group(e.getValue());
                if (partShapes[i] == null) {
                    return null;
                }
                partNumbers[i] = e.getKey();
                parts.addShape(origin, identity, partShapes[i]);
                i++;
            }
            solid = parts.toRefC();
        }
        if (solid == null) {
            return null;
        }
        // Move the shape's centre of mass to the mass-weighted centre of all boxes.
        Vec3 solidCentre = solid.getCenterOfMass();
        ShapeRefC shifted = create(new OffsetCenterOfMassShapeSettings(
                new Vec3((float) cx - solidCentre.getX(), (float) cy - solidCentre.getY(), (float) cz - solidCentre.getZ()),
                solid).create());
        if (shifted == null) {
            return null;
        }
        MassProperties mass = new MassProperties();
        mass.setMass((float) total);
        Mat44 inertia = Mat44.sIdentity();
        inertia.setElement(0, 0, (float) ixx);
        inertia.setElement(1, 1, (float) iyy);
        inertia.setElement(2, 2, (float) izz);
        inertia.setElement(0, 1, (float) ixy);
        inertia.setElement(1, 0, (float) ixy);
        inertia.setElement(0, 2, (float) ixz);
        inertia.setElement(2, 0, (float) ixz);
        inertia.setElement(1, 2, (float) iyz);
        inertia.setElement(2, 1, (float) iyz);
        mass.setInertia(inertia);
        return new Built(shifted, mass, (float) total, parts, partShapes, partNumbers, partBase);
    }

    /** The given boxes, each at its own position and rotation, as a single shape. */
    private ConstShape group(List<float[]> boxes) {
        if (boxes.isEmpty()) {
            return null;
        }
        if (boxes.size() == 1) {
            float[] b = boxes.get(0);
            return create(new RotatedTranslatedShapeSettings(
                    new Vec3(b[0], b[1], b[2]),
                    new Quat(b[8], b[9], b[10], b[11]),
                    new BoxShapeSettings(new Vec3(b[3], b[4], b[5]), bodyRadius(b))).create());
        }
        StaticCompoundShapeSettings compound = new StaticCompoundShapeSettings();
        for (float[] b : boxes) {
            compound.addShape(
                    new Vec3(b[0], b[1], b[2]),
                    new Quat(b[8], b[9], b[10], b[11]),
                    new BoxShapeSettings(new Vec3(b[3], b[4], b[5]), bodyRadius(b)));
        }
        return create(compound.create());
    }

    private static void applyMass(Body body, MassProperties mass) {
        MotionProperties motion = body.getMotionProperties();
        if (motion != null) {
            // 63: all six degrees of freedom.
            motion.setMassProperties(63, mass);
        }
    }

    private ConstShape buildShape(BodyShape shape, float density) {
        if (shape.boxCount() == 1) {
            float[] b = shape.boxes.get(0);
            BoxShapeSettings box = new BoxShapeSettings(new Vec3(b[3], b[4], b[5]), convexRadius(b[3], b[4], b[5]));
            box.setDensity(density);
            if (Math.abs(b[0]) < 1e-4F && Math.abs(b[1]) < 1e-4F && Math.abs(b[2]) < 1e-4F) {
                return create(box.create());
            }
            return create(new RotatedTranslatedShapeSettings(new Vec3(b[0], b[1], b[2]), new Quat(), box).create());
        }

        // Boxes that line up are fused first, so flat faces between them do not become separate
        // contact surfaces.
        List<float[]> merged = mergeBoxes(shape.boxes);
        if (merged.size() == 1) {
            float[] b = merged.get(0);
            BoxShapeSettings box = new BoxShapeSettings(new Vec3(b[3], b[4], b[5]), bodyRadius(b));
            box.setDensity(density);
            return create(new RotatedTranslatedShapeSettings(new Vec3(b[0], b[1], b[2]), new Quat(), box).create());
        }
        StaticCompoundShapeSettings compound = new StaticCompoundShapeSettings();
        Quat identity = new Quat();
        for (float[] b : merged) {
            BoxShapeSettings child = new BoxShapeSettings(new Vec3(b[3], b[4], b[5]), bodyRadius(b));
            child.setDensity(density);
            compound.addShape(new Vec3(b[0], b[1], b[2]), identity, child);
        }
        return create(compound.create());
    }

    /** The convex radius of a body box, from its half-extents. */
    private static float bodyRadius(float[] b) {
        return convexRadius(b[3], b[4], b[5]);
    }

    /**
     * Unions boxes that line up across a whole face into fewer, equivalent boxes.
     */
    static List<float[]> mergeBoxes(List<float[]> boxes) {
        List<double[]> work = new ArrayList<>(boxes.size());
        for (float[] b : boxes) {
            work.add(new double[]{b[0] - b[3], b[1] - b[4], b[2] - b[5], b[0] + b[3], b[1] + b[4], b[2] + b[5]});
        }
        boolean changed = true;
        for (int round = 0; changed && round < 4; round++) {
            changed = false;
            for (int axis : new int[]{0, 2, 1}) {
                int a = (axis + 1) % 3;
                int c = (axis + 2) % 3;
                Map<String, List<double[]>> lines = new HashMap<>();
                for (double[] b : work) {
                    String key = Math.round(b[a] * 4096) + "," + Math.round(b[a + 3] * 4096)
                            + "," + Math.round(b[c] * 4096) + "," + Math.round(b[c + 3] * 4096);
                    lines.computeIfAbsent(key, k -> new ArrayList<>()).add(b);
                }
                if (lines.size() == work.size()) {
                    continue;
                }
                List<double[]> next = new ArrayList<>(work.size());
                for (List<double[]> line : lines.values()) {
                    line.sort((p, q) -> Double.compare(p[axis], q[axis]));
                    double[] run = line.get(0);
                    for (int i = 1; i < line.size(); i++) {
                        double[] b = line.get(i);
                        if (Math.abs(b[axis] - run[axis + 3]) < 1e-4) {
                            run[axis + 3] = Math.max(run[axis + 3], b[axis + 3]);
                            changed = true;
                        } else {
                            next.add(run);
                            run = b;
                        }
                    }
                    next.add(run);
                }
                work = next;
            }
        }
        List<float[]> out = new ArrayList<>(work.size());
        for (double[] b : work) {
            out.add(new float[]{
                    (float) ((b[0] + b[3]) * 0.5), (float) ((b[1] + b[4]) * 0.5), (float) ((b[2] + b[5]) * 0.5),
                    (float) ((b[3] - b[0]) * 0.5), (float) ((b[4] - b[1]) * 0.5), (float) ((b[5] - b[2]) * 0.5)});
        }
        return out;
    }

    private ShapeRefC create(ShapeResult result) {
        if (result.hasError()) {
            ZarithJolt.LOGGER.error("Zarith: could not build a body shape: {}", result.getError());
            return null;
        }
        return result.get();
    }

    /**
     * Half the smallest half-extent of a box, so the rounded hull stays inside it, capped at
     * Jolt's default convex radius (0.05 m).
     */
    private static float convexRadius(float hx, float hy, float hz) {
        return Math.min(0.05F, Math.min(hx, Math.min(hy, hz)) * 0.5F);
    }

    // ---------------------------------------------------------------------------------------
    //  Joints
    // ---------------------------------------------------------------------------------------

    /**
     * Connects two bodies (or one body to the world when {@code b} is {@code null}) and returns
     * the joint, or {@code null} when the bodies are invalid or Jolt refuses.
     */
    public PhysicsJoint createJoint(PhysicsBody a, PhysicsBody b, JointSettings settings) {
        if (destroyed || a == null || a.destroyed || a.space != this) {
            return null;
        }
        if (b != null && (b.destroyed || b.space != this)) {
            return null;
        }
        if (a == b) {
            return null;
        }
        PhysicsJoint joint = new PhysicsJoint(this, a, b, settings.copy());
        JointSettings s = joint.settings;
        if (s.maxLength < 0) {
            // A negative length means "as placed": the current distance between the anchors.
            Vector3d wa = a.toWorld(s.anchorA, new Vector3d());
            Vector3d wb = b == null ? new Vector3d(s.anchorB) : b.toWorld(s.anchorB, new Vector3d());
            s.maxLength = (float) wa.distance(wb);
        }
        if (!buildConstraint(joint)) {
            return null;
        }
        joints.add(joint);
        a.joints.add(joint);
        if (b != null) {
            b.joints.add(joint);
        }
        // A non-colliding joint between two bodies needs the collision groups rebuilt.
        if (!s.collide && b != null) {
            filtersDirty = true;
        }
        return joint;
    }

    public void destroyJoint(PhysicsJoint joint) {
        if (joint == null || joint.destroyed || joint.space != this) {
            return;
        }
        joint.destroyed = true;
        joints.remove(joint);
        joint.a.joints.remove(joint);
        if (joint.b != null) {
            joint.b.joints.remove(joint);
        }
        if (!joint.settings.collide && joint.b != null) {
            filtersDirty = true;
        }
        removeConstraint(joint);
        // Wake both bodies so a body held only by the joint starts moving.
        joint.a.activate();
        if (joint.b != null) {
            joint.b.activate();
        }
    }

    public List<PhysicsJoint> joints() {
        return Collections.unmodifiableList(joints);
    }

    /** Re-anchors a joint after one of its bodies was rebuilt; the old constraint is discarded. */
    void rebuildJoint(PhysicsJoint joint) {
        removeConstraint(joint);
        buildConstraint(joint);
    }

    /**
     * Builds (or rebuilds) a joint's constraint from its settings and current body anchors.
     * Returns {@code false} when Jolt refuses.
     */
    private boolean buildConstraint(PhysicsJoint joint) {
        if (destroyed) {
            return false;
        }
        JointSettings s = joint.settings;
        Vector3d wa = joint.a.toWorld(s.anchorA, new Vector3d());
        Vector3d wb = joint.b == null ? new Vector3d(s.anchorB) : joint.b.toWorld(s.anchorB, new Vector3d());
        RVec3 pa = new RVec3(wa.x, wa.y, wa.z);
        RVec3 pb = new RVec3(wb.x, wb.y, wb.z);

        TwoBodyConstraintSettings settings;
        switch (s.kind) {
            case WELD -> {
                FixedConstraintSettings fixed = new FixedConstraintSettings();
                fixed.setSpace(EConstraintSpace.WorldSpace);
                fixed.setPoint1(pa);
                fixed.setPoint2(pb);
                settings = fixed;
            }
            case HINGE -> {
                // Each axis is given in its body's frame (in world space when there is no second
                // body) and turned into world space here. The normal axes are perpendicular to the
                // hinge axes and as close to each other as possible.
                Vector3f axisA = joint.a.toWorldDirection(s.axisA, new Vector3f()).normalize();
                Vector3f axisB = joint.b == null
                        ? new Vector3f(s.axisB).normalize()
                        : joint.b.toWorldDirection(s.axisB, new Vector3f()).normalize();
                Vector3f normalA = perpendicular(axisA);
                Vector3f normalB = new Vector3f(normalA).fma(-normalA.dot(axisB), axisB);
                if (normalB.lengthSquared() < 1e-6F) {
                    normalB = perpendicular(axisB);
                }
                normalB.normalize();
                HingeConstraintSettings hinge = new HingeConstraintSettings();
                hinge.setSpace(EConstraintSpace.WorldSpace);
                hinge.setPoint1(pa);
                hinge.setPoint2(pb);
                hinge.setHingeAxis1(new Vec3(axisA.x, axisA.y, axisA.z));
                hinge.setHingeAxis2(new Vec3(axisB.x, axisB.y, axisB.z));
                hinge.setNormalAxis1(new Vec3(normalA.x, normalA.y, normalA.z));
                hinge.setNormalAxis2(new Vec3(normalB.x, normalB.y, normalB.z));
                if (s.motorTorque > 0) {
                    hinge.getMotorSettings().setTorqueLimit(s.motorTorque);
                }
                settings = hinge;
            }
            case ROPE, SPRING -> {
                // A distance constraint: a rope keeps its length between the minimum and maximum,
                // a spring holds exactly its maximum length. A positive frequency makes the limits
                // soft.
                DistanceConstraintSettings distance = new DistanceConstraintSettings();
                distance.setSpace(EConstraintSpace.WorldSpace);
                distance.setPoint1(pa);
                distance.setPoint2(pb);
                float max = Math.max(0, s.maxLength);
                distance.setMinDistance(s.kind == JointSettings.Kind.SPRING ? max : Math.min(Math.max(0, s.minLength), max));
                distance.setMaxDistance(max);
                if (s.frequency > 0) {
                    distance.getLimitsSpringSettings().setFrequency(s.frequency).setDamping(s.damping);
                }
                settings = distance;
            }
            default -> {
                // Ball socket.
                PointConstraintSettings point = new PointConstraintSettings();
                point.setSpace(EConstraintSpace.WorldSpace);
                point.setPoint1(pa);
                point.setPoint2(pb);
                settings = point;
            }
        }

        TwoBodyConstraint constraint = settings.create(
                joint.a.body, joint.b == null ? Body.sFixedToWorld() : joint.b.body);
        if (constraint == null) {
            return false;
        }
        joint.constraint = constraint.toRef();
        system.addConstraint(joint.constraint);
        if (constraint instanceof HingeConstraint hinge && s.motorTorque > 0) {
            hinge.setMotorState(EMotorState.Velocity);
            hinge.setTargetAngularVelocity(s.motorSpeed);
        }
        joint.a.activate();
        if (joint.b != null) {
            joint.b.activate();
        }
        return true;
    }

    private void removeConstraint(PhysicsJoint joint) {
        if (joint.constraint == null) {
            return;
        }
        if (!destroyed) {
            system.removeConstraint(joint.constraint.getPtr());
        }
        joint.constraint.close();
        joint.constraint = null;
    }

    /** Any unit vector perpendicular to {@code axis}. */
    private static Vector3f perpendicular(Vector3f axis) {
        Vector3f other = Math.abs(axis.x) < 0.9F ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        return axis.cross(other, new Vector3f()).normalize();
    }

    /**
     * Re-derives collision groups from the non-colliding joints: every connected cluster of
     * joined bodies gets its own group filter table in which joined pairs do not collide.
     */
    private void refreshFilters() {
        filtersDirty = false;

        // Union-find over the bodies joined by non-colliding joints.
        Map<PhysicsBody, Integer> index = new IdentityHashMap<>();
        List<PhysicsBody> members = new ArrayList<>();
        List<Integer> parent = new ArrayList<>();
        for (PhysicsJoint joint : joints) {
            if (joint.settings.collide || joint.b == null) {
                continue;
            }
            int a = member(joint.a, index, members, parent);
            int b = member(joint.b, index, members, parent);
            parent.set(root(parent, a), root(parent, b));
        }

        // Group id per cluster, subgroup index per member inside its cluster.
        int count = members.size();
        int[] sub = new int[count];
        int[] group = new int[count];
        Map<Integer, Integer> groupOf = new HashMap<>();
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int root = root(parent, i);
            Integer g = groupOf.get(root);
            if (g == null) {
                g = sizes.size();
                groupOf.put(root, g);
                sizes.add(0);
            }
            group[i] = g;
            sub[i] = sizes.get(g);
            sizes.set(g, sub[i] + 1);
        }

        List<GroupFilterTableRef> tables = new ArrayList<>(sizes.size());
        for (int size : sizes) {
            tables.add(new GroupFilterTable(size).toRef());
        }
        for (PhysicsJoint joint : joints) {
            if (joint.settings.collide || joint.b == null) {
                continue;
            }
            int a = index.get(joint.a);
            int b = index.get(joint.b);
            tables.get(group[a]).disableCollision(sub[a], sub[b]);
        }

        // Bodies no longer in any cluster lose their group; the rest move to the new tables
        // before the old ones are closed.
        CollisionGroup none = new CollisionGroup();
        for (PhysicsBody body : filtered) {
            if (!body.destroyed && !index.containsKey(body)) {
                body.body.setCollisionGroup(none);
            }
        }
        for (int i = 0; i < count; i++) {
            members.get(i).body.setCollisionGroup(new CollisionGroup(tables.get(group[i]), group[i], sub[i]));
        }
        for (GroupFilterTableRef old : filterTables) {
            old.close();
        }
        filterTables = tables;
        filtered = members;
    }

    private static int member(PhysicsBody body, Map<PhysicsBody, Integer> index,
                              List<PhysicsBody> members, List<Integer> parent) {
        Integer i = index.get(body);
        if (i != null) {
            return i;
        }
        index.put(body, members.size());
        members.add(body);
        parent.add(parent.size());
        return members.size() - 1;
    }

    private static int root(List<Integer> parent, int i) {
        while (parent.get(i) != i) {
            parent.set(i, parent.get(parent.get(i)));
            i = parent.get(i);
        }
        return i;
    }

    // ---------------------------------------------------------------------------------------
    //  Vehicles
    // ---------------------------------------------------------------------------------------

    /**
     * Attaches a vehicle to an existing body and returns it, or {@code null} when the body is
     * invalid or the settings have no wheels. The body's own mass, shape and pose stay untouched.
     * A body carries at most one vehicle; an existing one is replaced.
     */
    public PhysicsVehicle createVehicle(PhysicsBody body, VehicleSettings settings) {
        if (destroyed || body == null || body.destroyed || body.space != this
                || settings.wheels.isEmpty()) {
            return null;
        }
        if (body.vehicle != null) {
            destroyVehicle(body.vehicle);
        }
        PhysicsVehicle vehicle = new PhysicsVehicle(this, body, settings);
        buildVehicle(vehicle);
        vehicles.add(vehicle);
        body.vehicle = vehicle;
        return vehicle;
    }

    public void destroyVehicle(PhysicsVehicle vehicle) {
        if (vehicle == null || vehicle.destroyed || vehicle.space != this) {
            return;
        }
        vehicle.destroyed = true;
        vehicles.remove(vehicle);
        if (vehicle.body.vehicle == vehicle) {
            vehicle.body.vehicle = null;
        }
        removeVehicleConstraint(vehicle);
    }

    /** Builds the wheel constraint from the settings and the body's current mass. */
    private void buildVehicle(PhysicsVehicle vehicle) {
        if (destroyed) {
            return;
        }
        VehicleSettings s = vehicle.settings;
        boolean motorcycle = s.kind == VehicleSettings.Kind.MOTORCYCLE;
        float tonnes = Math.max(0.05F, vehicle.body.mass / 1000.0F);
        int count = s.wheels.size();
        int pairs = count / 2;

        // Springs are tuned to each wheel's own share of the body's weight.
        float g = gravityMagnitude();
        float[] loads = wheelLoads(vehicle, g);

        VehicleConstraintSettings settings = new VehicleConstraintSettings();
        settings.setUp(new Vec3(0, 1, 0));
        settings.setForward(new Vec3(0, 0, 1));
        settings.setMaxPitchRollAngle(Math.max(0.01F, Math.min((float) Math.PI, s.maxTilt)));

        if (s.kind == VehicleSettings.Kind.TRACKED) {
            buildTracked(vehicle, settings, s, tonnes, loads, g);
            return;
        }

        WheelSettings[] wheels = new WheelSettings[count];
        WheelSettingsWv[] tyres = new WheelSettingsWv[count];
        for (int i = 0; i < count; i++) {
            VehicleSettings.Wheel w = s.wheels.get(i);
            WheelSettingsWv wheel = new WheelSettingsWv();
            wheel.setPosition(new Vec3(w.x, w.y, w.z));
            wheel.setRadius(s.radiusOf(i));
            // A motorcycle's tyre is kept slim.
            wheel.setWidth(motorcycle ? Math.min(s.widthOf(i), MAX_MOTORCYCLE_TYRE_WIDTH) : s.widthOf(i));
            float min = s.suspensionMinOf(i);
            float max = Math.max(min, s.suspensionMaxOf(i));
            wheel.setSuspensionMinLength(min);
            wheel.setSuspensionMaxLength(max);
            wheel.setSuspensionPreloadLength(Math.max(0, w.suspensionPreload));
            // stiffness = (undamped angular frequency)² × this wheel's sprung mass.
            float sprung = loads[i] / g;
            float omega = 2.0F * (float) Math.PI * Math.max(0.1F, s.suspensionFrequencyOf(i));
            wheel.getSuspensionSpring()
                    .setMode(ESpringMode.StiffnessAndDamping)
                    .setStiffness(sprung * omega * omega)
                    .setDamping(2.0F * Math.max(0, s.suspensionDampingOf(i)) * sprung * omega);
            float steer = s.steerOf(i);
            wheel.setMaxSteerAngle(steer);
            // On a motorcycle the caster angle tilts the suspension and steering axis of a
            // steered wheel.
            if (motorcycle && steer != 0 && s.caster != 0) {
                Vec3 down = new Vec3(0, -1, (float) Math.tan(s.caster)).normalized();
                wheel.setSuspensionDirection(down);
                wheel.setSteeringAxis(new Vec3(-down.getX(), -down.getY(), -down.getZ()));
            }
            // Torques are per-tonne in the settings and scale with the body.
            wheel.setMaxBrakeTorque(s.brakeTorqueOf(i) * tonnes);
            wheel.setMaxHandBrakeTorque(s.handBrakeTorqueOf(i) * tonnes);
            // Spin inertia from the tyre's own size, scaled up for heavy vehicles.
            float r = s.radiusOf(i);
            wheel.setInertia(0.9F * Math.max(1.0F, tonnes / 1.5F) * (r * r) / 0.09F);
            if (w.grip != 1.0F && w.grip > 0) {
                applyGrip(wheel, w.grip);
            }
            wheels[i] = wheel;
            tyres[i] = wheel;
        }
        settings.addWheels(wheels);

        WheeledVehicleControllerSettings controller = motorcycle
                ? new MotorcycleControllerSettings()
                : new WheeledVehicleControllerSettings();
        vehicle.fullTorque = s.engineTorque * tonnes;
        controller.getEngine().setMaxTorque(vehicle.fullTorque * vehicle.torqueScale);
        controller.getEngine().setMaxRpm(s.maxRpm);
        // Engine inertia scales with the tonnes moved unless the settings give one.
        float heavy = Math.max(1.0F, tonnes / 1.5F);
        float inertia = s.engineInertia > 0 ? s.engineInertia : 0.5F * heavy;
        controller.getEngine().setInertia(inertia);
        // The clutch strength is capped by the engine inertia per sub-step.
        float substep = STEP_SECONDS / COLLISION_STEPS;
        controller.getTransmission().setClutchStrength(Math.min(10.0F * heavy, inertia / substep));
        controller.getTransmission().setMode(s.manualGearbox
                ? ETransmissionMode.Manual : ETransmissionMode.Auto);
        controller.getTransmission().setSwitchTime(Math.max(0, s.shiftTime));
        // Shift up at two thirds of the maximum rpm, down at one third.
        controller.getTransmission().setShiftUpRpm(s.maxRpm * (2.0F / 3.0F));
        controller.getTransmission().setShiftDownRpm(s.maxRpm / 3.0F);
        if (s.gearRatios.length > 0) {
            controller.getTransmission().setGearRatios(s.gearRatios);
        }
        if (s.reverseGearRatios.length > 0) {
            controller.getTransmission().setReverseGearRatios(s.reverseGearRatios);
        }

        // One differential per driven wheel on a motorcycle, otherwise one per driven pair of
        // wheels (an odd leftover gets one of its own); each takes its share of the total drive.
        float totalDrive = 0;
        for (VehicleSettings.Wheel w : s.wheels) {
            totalDrive += Math.max(0.0F, w.drive);
        }
        List<int[]> driven = new ArrayList<>();
        List<Float> shares = new ArrayList<>();
        if (motorcycle) {
            for (int i = 0; i < count; i++) {
                float d = Math.max(0.0F, s.wheels.get(i).drive);
                if (d <= 0 || totalDrive <= 0) {
                    continue;
                }
                driven.add(new int[]{-1, i});
                shares.add(d / totalDrive);
            }
        } else {
            for (int p = 0; p * 2 < count; p++) {
                int left = 2 * p;
                int right = 2 * p + 1 < count ? 2 * p + 1 : -1;
                float l = Math.max(0.0F, s.wheels.get(left).drive);
                float r = right < 0 ? 0.0F : Math.max(0.0F, s.wheels.get(right).drive);
                if (l + r <= 0 || totalDrive <= 0) {
                    continue;
                }
                driven.add(new int[]{l > 0 ? left : -1, r > 0 ? right : -1});
                shares.add((l + r) / totalDrive);
            }
        }
        controller.setNumDifferentials(driven.size());
        for (int d = 0; d < driven.size(); d++) {
            VehicleDifferentialSettings differential = controller.getDifferential(d);
            int[] pair = driven.get(d);
            differential.setLeftWheel(pair[0]);
            differential.setRightWheel(pair[1]);
            differential.setEngineTorqueRatio(shares.get(d));
            differential.setDifferentialRatio(s.differentialRatio);
            differential.setLimitedSlipRatio(s.limitedSlipRatio);
            // With both wheels driven, torque is split by their drive values.
            if (pair[0] >= 0 && pair[1] >= 0) {
                float l = s.wheels.get(pair[0]).drive;
                float r = s.wheels.get(pair[1]).drive;
                differential.setLeftRightSplit(r / (l + r));
            }
        }
        // Limited slip between the differentials.
        controller.setDifferentialLimitedSlipRatio(s.centerSlipRatio());

        if (controller instanceof MotorcycleControllerSettings bike) {
            configureLean(bike, vehicle, s, g);
        }
        settings.setController(controller);

        // One anti-roll bar per wheel pair, never on a motorcycle.
        int bars = s.antiRoll > 0 && !motorcycle ? pairs : 0;
        settings.setNumAntiRollBars(bars);
        for (int p = 0; p < bars; p++) {
            settings.getAntiRollBar(p).setLeftWheel(2 * p).setRightWheel(2 * p + 1).setStiffness(s.antiRoll * tonnes);
        }

        VehicleConstraint constraint = new VehicleConstraint(vehicle.body.body, settings);
        VehicleCollisionTesterCastCylinder tester = motorcycle
                ? new VehicleCollisionTesterCastCylinder(LAYER_MOVING, 1.0F)
                : new VehicleCollisionTesterCastCylinder(LAYER_MOVING);
        vehicle.tester = tester.toRef();
        constraint.setVehicleCollisionTester(tester);
        vehicle.constraint = constraint.toRef();
        system.addConstraint(vehicle.constraint);
        vehicle.listener = constraint.getStepListener();
        system.addStepListener(vehicle.listener);
        vehicle.controller = constraint.getController() instanceof WheeledVehicleController wheeled ? wheeled : null;
        // Jolt's own lean controller is switched off; the lean is driven elsewhere.
        if (constraint.getController() instanceof MotorcycleController bike) {
            bike.enableLeanController(false);
        }

        Wheel[] views = new Wheel[count];
        for (int i = 0; i < count; i++) {
            views[i] = constraint.getWheel(i);
        }
        vehicle.wheelViews = views;
        vehicle.tyres = tyres;
        vehicle.resendInput();
        vehicle.body.activate();
    }

    /**
     * Builds a tracked vehicle's constraint: suspended wheels on two tracks, one per side, with
     * no steering and no anti-roll bars.
     */
    private void buildTracked(PhysicsVehicle vehicle, VehicleConstraintSettings settings, VehicleSettings s,
                              float tonnes, float[] loads, float g) {
        int count = s.wheels.size();
        WheelSettings[] wheels = new WheelSettings[count];
        WheelSettingsTv[] treads = new WheelSettingsTv[count];
        for (int i = 0; i < count; i++) {
            VehicleSettings.Wheel w = s.wheels.get(i);
            WheelSettingsTv wheel = new WheelSettingsTv();
            wheel.setPosition(new Vec3(w.x, w.y, w.z));
            wheel.setRadius(s.radiusOf(i));
            wheel.setWidth(s.widthOf(i));
            float min = s.suspensionMinOf(i);
            float max = Math.max(min, s.suspensionMaxOf(i));
            wheel.setSuspensionMinLength(min);
            wheel.setSuspensionMaxLength(max);
            wheel.setSuspensionPreloadLength(Math.max(0, w.suspensionPreload));
            float sprung = loads[i] / g;
            float omega = 2.0F * (float) Math.PI * Math.max(0.1F, s.suspensionFrequencyOf(i));
            wheel.getSuspensionSpring()
                    .setMode(ESpringMode.StiffnessAndDamping)
                    .setStiffness(sprung * omega * omega)
                    .setDamping(2.0F * Math.max(0, s.suspensionDampingOf(i)) * sprung * omega);
            applyGrip(wheel, w.grip > 0 ? w.grip : 1.0F);
            wheels[i] = wheel;
            treads[i] = wheel;
        }
        settings.addWheels(wheels);

        TrackedVehicleControllerSettings controller = new TrackedVehicleControllerSettings();
        vehicle.fullTorque = s.engineTorque * tonnes;
        controller.getEngine().setMaxTorque(vehicle.fullTorque * vehicle.torqueScale);
        controller.getEngine().setMaxRpm(s.maxRpm);
        float heavy = Math.max(1.0F, tonnes / 1.5F);
        float inertia = s.engineInertia > 0 ? s.engineInertia : 0.5F * heavy;
        controller.getEngine().setInertia(inertia);
        float substep = STEP_SECONDS / COLLISION_STEPS;
        controller.getTransmission().setClutchStrength(Math.min(10.0F * heavy, inertia / substep));
        controller.getTransmission().setMode(s.manualGearbox ? ETransmissionMode.Manual : ETransmissionMode.Auto);
        controller.getTransmission().setSwitchTime(Math.max(0, s.shiftTime));
        controller.getTransmission().setShiftUpRpm(s.maxRpm * (2.0F / 3.0F));
        controller.getTransmission().setShiftDownRpm(s.maxRpm / 3.0F);
        if (s.gearRatios.length > 0) {
            controller.getTransmission().setGearRatios(s.gearRatios);
        }
        if (s.reverseGearRatios.length > 0) {
            controller.getTransmission().setReverseGearRatios(s.reverseGearRatios);
        }

        // One track per side. The driven wheel is the first one with positive drive, falling
        // back to the rearmost wheel.
        for (int t = 0; t < 2; t++) {
            VehicleTrackSettings track = controller.getTrack(t);
            int driven = -1;
            int rearmost = -1;
            for (int i = 0; i < count; i++) {
                VehicleSettings.Wheel w = s.wheels.get(i);
                if ((w.x > 0) != (t == 0)) {
                    continue;
                }
                track.addWheel(i);
                if (w.drive > 0 && driven < 0) {
                    driven = i;
                }
                if (rearmost < 0 || w.z < s.wheels.get(rearmost).z) {
                    rearmost = i;
                }
            }
            int chosen = driven >= 0 ? driven : rearmost;
            if (chosen >= 0) {
                track.setDrivenWheel(chosen);
            }
            track.setInertia(10.0F * Math.max(1.0F, tonnes / 4.0F));
            track.setDifferentialRatio(s.differentialRatio);
        }

        settings.setController(controller);
        settings.setNumAntiRollBars(0);

        VehicleConstraint constraint = new VehicleConstraint(vehicle.body.body, settings);
        VehicleCollisionTesterCastCylinder tester = new VehicleCollisionTesterCastCylinder(LAYER_MOVING);
        vehicle.tester = tester.toRef();
        constraint.setVehicleCollisionTester(tester);
        vehicle.constraint = constraint.toRef();
        system.addConstraint(vehicle.constraint);
        vehicle.listener = constraint.getStepListener();
        system.addStepListener(vehicle.listener);
        vehicle.controller = null;
        vehicle.tracked = constraint.getController() instanceof TrackedVehicleController t ? t : null;

        Wheel[] views = new Wheel[count];
        for (int i = 0; i < count; i++) {
            views[i] = constraint.getWheel(i);
        }
        vehicle.wheelViews = views;
        vehicle.tyres = null;
        vehicle.treads = treads;
        vehicle.resendInput();
        vehicle.body.activate();
    }

    /** Sets a track wheel's grip along each friction axis. */
    static void applyGrip(WheelSettingsTv wheel, float grip) {
        wheel.setLongitudinalFriction(4.0F * grip);
        wheel.setLateralFriction(2.0F * grip);
    }

    /**
     * Enables the balance loop on a motorcycle: stores gravity and the height of the centre of
     * mass above the lowest wheel contact, and sets the maximum lean angle.
     */
    private static void configureLean(MotorcycleControllerSettings bike, PhysicsVehicle vehicle,
                                      VehicleSettings s, float g) {
        float ground = Float.POSITIVE_INFINITY;
        for (int i = 0; i < s.wheels.size(); i++) {
            ground = Math.min(ground, s.wheels.get(i).y - s.suspensionMaxOf(i) - s.radiusOf(i));
        }
        vehicle.balances = true;
        vehicle.gravity = g;
        vehicle.leanHeight = Math.max(0.2F, vehicle.body.localCenterOfMass().y - ground);
        bike.setMaxLeanAngle(Math.max(0, Math.min(s.maxLean, s.maxTilt)));
    }

    /**
     * Static wheel loads from the body's own centre of mass: each wheel's share of
     * {@code m·g} under a plane fitted to the wheel positions.
     */
    private static float[] wheelLoads(PhysicsVehicle vehicle, float g) {
        VehicleSettings s = vehicle.settings;
        int n = s.wheels.size();
        Vector3f com = vehicle.body.localCenterOfMass();
        double weight = vehicle.body.mass * g;
        // Normal equations of w_i = a + b·x_i + c·z_i, slightly regularised; a singular system
        // falls back to an even split below.
        double sx = 0;
        double sz = 0;
        double sxx = 0;
        double sxz = 0;
        double szz = 0;
        for (VehicleSettings.Wheel w : s.wheels) {
            double dx = w.x - com.x;
            double dz = w.z - com.z;
            sx += dx;
            sz += dz;
            sxx += dx * dx;
            sxz += dx * dz;
            szz += dz * dz;
        }
        double e = 1e-4;
        double[][] m = {
            {n, sx, sz},
            {sx, sxx + e, sxz},
            {sz, sxz, szz + e}
        };
        double det = det3(m);
        float[] loads = new float[n];
        if (Math.abs(det) < 1e-12) {
            Arrays.fill(loads, (float) (weight / n));
            return loads;
        }
        double a = det3(new double[][]{{weight, sx, sz}, {0, sxx + e, sxz}, {0, sxz, szz + e}}) / det;
        double b = det3(new double[][]{{n, weight, sz}, {sx, 0, sxz}, {sz, 0, szz + e}}) / det;
        double c = det3(new double[][]{{n, sx, weight}, {sx, sxx + e, 0}, {sz, sxz, 0}}) / det;
        // Floored so no wheel ends up with no load at all.
        float floor = (float) (weight * 0.05 / n);
        for (int i = 0; i < n; i++) {
            VehicleSettings.Wheel w = s.wheels.get(i);
            loads[i] = Math.max(floor, (float) (a + b * (w.x - com.x) + c * (w.z - com.z)));
        }
        return loads;
    }

    private static double det3(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    private float gravityMagnitude() {
        float g = (float) Math.sqrt(gravityX * gravityX + gravityY * gravityY + gravityZ * gravityZ);
        // Falls back to Earth gravity when there is almost none.
        return g > 0.1F ? g : 9.81F;
    }

    /**
     * Sets a tyre's grip along each friction axis: the friction curves peak at 1.2 × grip and
     * settle at 1.0 × grip at higher slip.
     */
    static void applyGrip(WheelSettingsWv wheel, float grip) {
        LinearCurve longitudinal = new LinearCurve();
        longitudinal.addPoint(0.0F, 0.0F);
        longitudinal.addPoint(0.06F, 1.2F * grip);
        longitudinal.addPoint(0.20F, 1.0F * grip);
        wheel.setLongitudinalFriction(longitudinal);

        LinearCurve lateral = new LinearCurve();
        lateral.addPoint(0.0F, 0.0F);
        lateral.addPoint(3.0F, 1.2F * grip);
        lateral.addPoint(20.0F, 1.0F * grip);
        wheel.setLateralFriction(lateral);
    }

    private void removeVehicleConstraint(PhysicsVehicle vehicle) {
        if (vehicle.constraint == null) {
            return;
        }
        if (!destroyed) {
            system.removeStepListener(vehicle.listener);
            system.removeConstraint(vehicle.constraint.getPtr());
        }
        vehicle.wheelViews = null;
        vehicle.tyres = null;
        vehicle.treads = null;
        vehicle.tracked = null;
        vehicle.constraint.close();
        vehicle.tester.close();
        vehicle.constraint = null;
        vehicle.tester = null;
        vehicle.listener = null;
        vehicle.controller = null;
    }

    // ---------------------------------------------------------------------------------------
    //  Stepping
    // ---------------------------------------------------------------------------------------

    /** The world the solid columns come from. */
    private final TerrainSource terrain;

    public void step() {
        if (destroyed) {
            return;
        }
        tick++;
        if (tick % 20 == 0) {
            evictUnusedTerrain();
        }
        if (paused || bodies.isEmpty()) {
            return;
        }
        long start = System.nanoTime();

        if (terrain != null) {
            for (int i = 0; i < bodies.size(); i++) {
                PhysicsBody body = bodies.get(i);
                updateTerrain(body);
                if (tick >= body.nextValidateTick) {
                    int slices = validateTerrain(body);
                    int interval = body.isActive() ? ACTIVE_VALIDATE_INTERVAL : SLEEPING_VALIDATE_INTERVAL;
                    body.nextValidateTick = tick + Math.max(1, interval / slices);
                }
            }
        }
        rebuildDirtySections();
        if (filtersDirty) {
            refreshFilters();
        }
        if (staticAddsSinceOptimize >= OPTIMIZE_BROADPHASE_AFTER_STATIC_ADDS) {
            system.optimizeBroadPhase();
            staticAddsSinceOptimize = 0;
        }
        for (int i = 0; i < bodies.size(); i++) {
            if (bodies.get(i).partsDirty) {
                applyParts(bodies.get(i));
            }
        }
        for (int i = 0; i < vehicles.size(); i++) {
            vehicles.get(i).refreshInput();
        }
        system.update(STEP_SECONDS, COLLISION_STEPS, ZarithJolt.sharedTempAllocator(), ZarithJolt.sharedJobSystem());
        // Speeds cached before the step are stale now.
        for (int i = 0; i < vehicles.size(); i++) {
            vehicles.get(i).speed = Float.NaN;
        }
        lastStepNanos = System.nanoTime() - start;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            for (PhysicsBody body : bodies) {
                body.activate();
            }
        }
    }

    public float[] gravity() {
        return new float[]{gravityX, gravityY, gravityZ};
    }

    public void setGravity(float x, float y, float z) {
        gravityX = x;
        gravityY = y;
        gravityZ = z;
        if (destroyed) {
            return;
        }
        system.setGravity(x, y, z);
        // Sleeping bodies would otherwise not notice the new gravity.
        for (PhysicsBody body : bodies) {
            body.activate();
        }
    }

    /**
     * Pushes away from a point: every body whose centre is within {@code radius} gains speed that
     * falls off with distance, plus a little lift and random spin. Returns how many bodies were
     * pushed.
     */
    public int explode(double x, double y, double z, double radius, float strength) {
        int affected = 0;
        for (PhysicsBody body : bodies) {
            double[] b = body.bounds();
            double dx = (b[0] + b[3]) * 0.5 - x;
            double dy = (b[1] + b[4]) * 0.5 - y;
            double dz = (b[2] + b[5]) * 0.5 - z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance > radius) {
                continue;
            }
            float falloff = (float) (1.0 - distance / radius);
            if (distance < 1.0e-3) {
                dx = 0;
                dy = 1;
                dz = 0;
                distance = 1;
            }
            float push = strength * falloff;
            body.addVelocity(
                    (float) (dx / distance) * push,
                    (float) (dy / distance) * push + push * 0.25F,
                    (float) (dz / distance) * push);
            body.addAngularVelocity(
                    (float) (Math.random() - 0.5) * push,
                    (float) (Math.random() - 0.5) * push,
                    (float) (Math.random() - 0.5) * push);
            affected++;
        }
        return affected;
    }

    // ---------------------------------------------------------------------------------------
    //  On-demand terrain
    // ---------------------------------------------------------------------------------------

    private void updateTerrain(PhysicsBody body) {
        double[] b = body.bounds();
        Vector3f v = scratchVelocity.zero();
        // An awake body's region reaches one step of motion ahead of its bounds.
        if (body.isActive()) {
            body.linearVelocity(v).mul(STEP_SECONDS);
        }
        v.set(clampAhead(v.x), clampAhead(v.y), clampAhead(v.z));

        int minX = floor(Math.min(b[0], b[0] + v.x) - 1);
        int maxX = floor(Math.max(b[3], b[3] + v.x) + 1);
        int minY = floor(Math.min(b[1], b[1] + v.y) - 1);
        int maxY = floor(Math.max(b[4], b[4] + v.y) + 1);
        int minZ = floor(Math.min(b[2], b[2] + v.z) - 1);
        int maxZ = floor(Math.max(b[5], b[5] + v.z) + 1);
        // Stay within the world's build height.
        minY = Math.max(minY, terrain.minBuildY());
        maxY = Math.min(maxY, terrain.maxBuildY() - 1);
        if (maxX - minX > MAX_REGION_SPAN || maxY - minY > MAX_REGION_SPAN || maxZ - minZ > MAX_REGION_SPAN) {
            // Oversized regions are clamped around the body's centre.
            int cx = floor((b[0] + b[3]) * 0.5);
            int cy = floor((b[1] + b[4]) * 0.5);
            int cz = floor((b[2] + b[5]) * 0.5);
            int half = MAX_REGION_SPAN / 2;
            minX = Math.max(minX, cx - half);
            maxX = Math.min(maxX, cx + half);
            minY = Math.max(minY, cy - half);
            maxY = Math.min(maxY, cy + half);
            minZ = Math.max(minZ, cz - half);
            maxZ = Math.min(maxZ, cz + half);
        }
        if (maxY < minY) {
            return;
        }

        boolean had = body.hasRegion;
        int oldMinX = body.regionMinX;
        int oldMinY = body.regionMinY;
        int oldMinZ = body.regionMinZ;
        int oldMaxX = body.regionMaxX;
        int oldMaxY = body.regionMaxY;
        int oldMaxZ = body.regionMaxZ;
        // Nothing to do while the region has not moved.
        if (had
                && minX == oldMinX && minY == oldMinY && minZ == oldMinZ
                && maxX == oldMaxX && maxY == oldMaxY && maxZ == oldMaxZ) {
            return;
        }

        // Release columns this body no longer overlaps.
        if (had) {
            for (int x = oldMinX; x <= oldMaxX; x++) {
                boolean inX = x >= minX && x <= maxX;
                for (int z = oldMinZ; z <= oldMaxZ; z++) {
                    boolean inXZ = inX && z >= minZ && z <= maxZ;
                    for (int y = oldMinY; y <= oldMaxY; y++) {
                        if (inXZ && y >= minY && y <= maxY) {
                            continue;
                        }
                        long key = pack(x, y, z);
                        if (body.acquiredTerrain.remove(key)) {
                            release(key);
                        }
                    }
                }
            }
        }

        // Acquire columns in the new bounds, building cells that are not resident yet.
        for (int x = minX; x <= maxX; x++) {
            boolean inX = had && x >= oldMinX && x <= oldMaxX;
            for (int z = minZ; z <= maxZ; z++) {
                if (!terrain.isLoaded(x, z)) {
                    continue;
                }
                boolean inXZ = inX && z >= oldMinZ && z <= oldMaxZ;
                for (int y = minY; y <= maxY; y++) {
                    if (inXZ && y >= oldMinY && y <= oldMaxY) {
                        continue;
                    }
                    long key = pack(x, y, z);
                    if (!body.acquiredTerrain.add(key)) {
                        continue;
                    }
                    TerrainCell cell = cells.get(key);
                    if (cell == null) {
                        cell = new TerrainCell();
                        buildCell(key, cell);
                        cells.put(key, cell);
                        addToSection(key, cell);
                    }
                    cell.refCount++;
                    cell.unusedSince = -1;
                }
            }
        }

        body.regionMinX = minX;
        body.regionMinY = minY;
        body.regionMinZ = minZ;
        body.regionMaxX = maxX;
        body.regionMaxY = maxY;
        body.regionMaxZ = maxZ;
        body.hasRegion = true;

    }

    private static float clampAhead(float move) {
        return Math.max(-MAX_LOOKAHEAD, Math.min(MAX_LOOKAHEAD, move));
    }

    /**
     * Checks one slice of the body's region for blocks that changed since their cells were built
     * and refreshes those. Returns the number of slices the region is divided into, which sets
     * how soon this body is checked again.
     */
    private int validateTerrain(PhysicsBody body) {
        if (!body.hasRegion) {
            return 1;
        }
        long columns = (long) (body.regionMaxX - body.regionMinX + 1)
                * (body.regionMaxZ - body.regionMinZ + 1);
        long volume = columns * (body.regionMaxY - body.regionMinY + 1);
        int slices = 1;
        int budget = body.isActive() ? VALIDATE_BUDGET : SLEEPING_VALIDATE_BUDGET;
        while (slices < 1024 && volume / slices > budget) {
            slices <<= 1;
        }
        int mask = slices - 1;
        int phase = body.validatePhase++ & mask;
        List<Long> changed = null;
        // Columns are assigned to slices by a hash of x and z.
        for (int x = body.regionMinX; x <= body.regionMaxX; x++) {
            for (int z = body.regionMinZ; z <= body.regionMaxZ; z++) {
                if ((x * 31 + z & mask) != phase) {
                    continue;
                }
                for (int y = body.regionMinY; y <= body.regionMaxY; y++) {
                    long key = pack(x, y, z);
                    TerrainCell cell = cells.get(key);
                    if (cell == null) {
                        continue;
                    }
                    if (terrain.stateToken(x, y, z) != cell.token) {
                        if (changed == null) {
                            changed = new ArrayList<>();
                        }
                        changed.add(key);
                    }
                }
            }
        }
        if (changed != null) {
            for (long key : changed) {
                onBlockChanged(unpackX(key), unpackY(key), unpackZ(key));
            }
        }
        return slices;
    }

    /**
     * Reports a block change. The block's cell and its six face neighbours are rebuilt, and any
     * sleeping body near the change is woken.
     */
    public void onBlockChanged(int x, int y, int z) {
        if (destroyed || terrain == null) {
            return;
        }
        refreshCell(pack(x, y, z));
        refreshCell(pack(x + 1, y, z));
        refreshCell(pack(x - 1, y, z));
        refreshCell(pack(x, y + 1, z));
        refreshCell(pack(x, y - 1, z));
        refreshCell(pack(x, y, z + 1));
        refreshCell(pack(x, y, z - 1));

        double cx = x + 0.5;
        double cy = y + 0.5;
        double cz = z + 0.5;
        for (PhysicsBody body : bodies) {
            if (body.isActive()) {
                continue;
            }
            double[] b = body.bounds();
            if (cx >= b[0] - 1.5 && cx <= b[3] + 1.5
                    && cy >= b[1] - 1.5 && cy <= b[4] + 1.5
                    && cz >= b[2] - 1.5 && cz <= b[5] + 1.5) {
                body.activate();
            }
        }
    }

    private void refreshCell(long key) {
        TerrainCell cell = cells.get(key);
        if (cell == null) {
            return;
        }
        if (cell.refCount > 0) {
            // The section is only rebuilt when the cell's collision actually changed.
            float[] was = cell.boxes;
            float friction = cell.friction;
            boolean soft = cell.soft;
            buildCell(key, cell);
            if (!Arrays.equals(was, cell.boxes) || friction != cell.friction || soft != cell.soft) {
                markDirty(key);
            }
        } else {
            cells.remove(key);
            removeFromSection(key);
        }
    }

    /** (Re)builds one column's collision from the terrain, nothing else. */
    private void buildCell(long key, TerrainCell cell) {
        int x = unpackX(key);
        int y = unpackY(key);
        int z = unpackZ(key);
        cell.token = terrain.stateToken(x, y, z);
        cell.boxes = NO_BOXES;
        // A full cube surrounded by full cubes can never be touched.
        if (isBuried(x, y, z)) {
            return;
        }
        cell.friction = terrain.friction(x, y, z);
        cell.soft = terrain.isSoft(x, y, z);
        float[][] out = new float[][]{NO_BOXES};
        terrain.collisionBoxes(x, y, z, (minX, minY, minZ, maxX, maxY, maxZ) -> {
            // Boxes this thin on any axis are skipped.
            if (maxX - minX <= 0.002 || maxY - minY <= 0.002 || maxZ - minZ <= 0.002) {
                return;
            }
            int i = out[0].length;
            float[] grown = Arrays.copyOf(out[0], i + 6);
            grown[i] = (float) minX;
            grown[i + 1] = (float) minY;
            grown[i + 2] = (float) minZ;
            grown[i + 3] = (float) maxX;
            grown[i + 4] = (float) maxY;
            grown[i + 5] = (float) maxZ;
            out[0] = grown;
        });
        cell.boxes = out[0];
    }

    // ---- Static terrain sections ----

    private static long sectionKey(long cellKey) {
        return pack(unpackX(cellKey) >> 4, unpackY(cellKey) >> 4, unpackZ(cellKey) >> 4);
    }

    private static int sectionIndex(long cellKey) {
        return (unpackX(cellKey) & 0xF) | ((unpackZ(cellKey) & 0xF) << 4) | ((unpackY(cellKey) & 0xF) << 8);
    }

    private void addToSection(long key, TerrainCell cell) {
        TerrainSection section = sections.get(sectionKey(key));
        if (section == null) {
            section = new TerrainSection(unpackX(key) & ~0xF, unpackY(key) & ~0xF, unpackZ(key) & ~0xF);
            sections.put(sectionKey(key), section);
        }
        int index = sectionIndex(key);
        if (section.cells[index] == null) {
            section.count++;
        }
        section.cells[index] = cell;
        // A cell without boxes changes no collision.
        if (cell.boxes.length > 0) {
            markDirty(section);
        }
    }

    private void removeFromSection(long key) {
        long sk = sectionKey(key);
        TerrainSection section = sections.get(sk);
        if (section == null) {
            return;
        }
        int index = sectionIndex(key);
        TerrainCell cell = section.cells[index];
        if (cell == null) {
            return;
        }
        section.cells[index] = null;
        section.count--;
        // Removing a cell with boxes changes the section's collision; an empty section is
        // dropped along with its bodies.
        if (cell.boxes.length > 0) {
            markDirty(section);
        }
        if (section.count == 0) {
            destroySectionBodies(section);
            sections.remove(sk);
        }
    }

    private void markDirty(long cellKey) {
        TerrainSection section = sections.get(sectionKey(cellKey));
        if (section != null) {
            markDirty(section);
        }
    }

    private void markDirty(TerrainSection section) {
        if (section.dirty) {
            return;
        }
        section.dirty = true;
        dirtySections.add(section);
    }

    private void rebuildDirtySections() {
        if (dirtySections.isEmpty()) {
            return;
        }
        for (TerrainSection section : dirtySections) {
            section.dirty = false;
            if (section.count <= 0) {
                continue;
            }
            buildSection(section);
        }
        dirtySections.clear();
    }

    /**
     * Builds one section's collision. Boxes are grouped by surface (friction and softness): each
     * group is its own static body, because one body has one friction and one layer.
     */
    private void buildSection(TerrainSection section) {
        destroySectionBodies(section);

        // Per group: every box that is not a full cube, plus a bitmask of the full cubes, which
        // are merged into larger boxes before anything is built.
        Map<Long, List<float[]>> groups = new HashMap<>();
        Map<Long, long[]> fullCubes = new HashMap<>();
        for (int i = 0; i < section.cells.length; i++) {
            TerrainCell cell = section.cells[i];
            if (cell == null || cell.boxes.length == 0) {
                continue;
            }
            long surface = (((long) Float.floatToIntBits(cell.friction)) << 1) | (cell.soft ? 1 : 0);
            float[] b = cell.boxes;
            if (b.length == 6 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1 && b[4] == 1 && b[5] == 1) {
                fullCubes.computeIfAbsent(surface, k -> new long[64])[i >> 6] |= 1L << (i & 63);
                continue;
            }
            int lx = i & 0xF;
            int lz = (i >> 4) & 0xF;
            int ly = i >> 8;
            List<float[]> boxes = groups.computeIfAbsent(surface, k -> new ArrayList<>());
            for (int j = 0; j < b.length; j += 6) {
                boxes.add(new float[]{
                    lx + b[j], ly + b[j + 1], lz + b[j + 2],
                    lx + b[j + 3], ly + b[j + 4], lz + b[j + 5]
                });
            }
        }
        for (Map.Entry<Long, long[]> entry : fullCubes.entrySet()) {
            mergeCubes(entry.getValue(), groups.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()));
        }

        for (Map.Entry<Long, List<float[]>> entry : groups.entrySet()) {
            long surface = entry.getKey();
            List<float[]> boxes = entry.getValue();

            ConstShape shape;
            RVec3 at;
            if (boxes.size() == 1) {
                float[] b = boxes.get(0);
                float hx = (b[3] - b[0]) * 0.5F;
                float hy = (b[4] - b[1]) * 0.5F;
                float hz = (b[5] - b[2]) * 0.5F;
                shape = internedBox(hx, hy, hz);
                at = new RVec3(section.x + b[0] + hx, section.y + b[1] + hy, section.z + b[2] + hz);
            } else {
                StaticCompoundShapeSettings compound = new StaticCompoundShapeSettings();
                // Boxes of the same half-extents share a shape instance.
                for (float[] b : boxes) {
                    float hx = (b[3] - b[0]) * 0.5F;
                    float hy = (b[4] - b[1]) * 0.5F;
                    float hz = (b[5] - b[2]) * 0.5F;
                    compound.addShape(new Vec3(b[0] + hx, b[1] + hy, b[2] + hz), new Quat(), internedBox(hx, hy, hz));
                }
                ShapeResult result = compound.create();
                if (result.hasError()) {
                    ZarithJolt.LOGGER.error("Zarith: terrain section shape failed: {}", result.getError());
                    continue;
                }
                shape = result.get();
                at = new RVec3(section.x, section.y, section.z);
            }
            BodyCreationSettings creation =
                    new BodyCreationSettings(shape, at, new Quat(), EMotionType.Static, (surface & 1L) != 0 ? LAYER_STATIC_SOFT : LAYER_STATIC);
            creation.setFriction(Float.intBitsToFloat((int) (surface >>> 1)));
            creation.setRestitution(0.0F);
            Body body = bodyInterface.createBody(creation);
            if (body == null) {
                continue;
            }
            // Counted so the broadphase is re-optimised after many static adds.
            bodyInterface.addBody(body.getId(), EActivation.DontActivate);
            section.bodyIds.add(body.getId());
            staticAddsSinceOptimize++;
        }
    }

    /**
     * Greedily merges a group's full cubes into boxes: each remaining cube grows along x, then z,
     * then y, as far as full cubes allow, and the covered cubes are cleared.
     */
    private static void mergeCubes(long[] bits, List<float[]> out) {
        for (int i = 0; i < 4096; i++) {
            if ((bits[i >> 6] & (1L << (i & 63))) == 0) {
                continue;
            }
            int x0 = i & 0xF;
            int z0 = (i >> 4) & 0xF;
            int y0 = i >> 8;
            int x1 = x0;
            int z1 = z0;
            int y1 = y0;
            while (x1 + 1 < 16 && has(bits, x1 + 1, y0, z0)) {
                x1++;
            }
            while (z1 + 1 < 16 && row(bits, x0, x1, y0, z1 + 1)) {
                z1++;
            }
            while (y1 + 1 < 16 && layer(bits, x0, x1, y1 + 1, z0, z1)) {
                y1++;
            }
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        int j = x | (z << 4) | (y << 8);
                        bits[j >> 6] &= ~(1L << (j & 63));
                    }
                }
            }
            out.add(new float[]{x0, y0, z0, x1 + 1, y1 + 1, z1 + 1});
        }
    }

    private static boolean has(long[] bits, int x, int y, int z) {
        int j = x | (z << 4) | (y << 8);
        return (bits[j >> 6] & (1L << (j & 63))) != 0;
    }

    private static boolean row(long[] bits, int x0, int x1, int y, int z) {
        for (int x = x0; x <= x1; x++) {
            if (!has(bits, x, y, z)) {
                return false;
            }
        }
        return true;
    }

    private static boolean layer(long[] bits, int x0, int x1, int y, int z0, int z1) {
        for (int z = z0; z <= z1; z++) {
            if (!row(bits, x0, x1, y, z)) {
                return false;
            }
        }
        return true;
    }

    private void destroySectionBodies(TerrainSection section) {
        for (int id : section.bodyIds) {
            bodyInterface.removeBody(id);
            bodyInterface.destroyBody(id);
        }
        section.bodyIds.clear();
    }

    private boolean isBuried(int x, int y, int z) {
        return terrain.isFullCube(x, y, z)
                && terrain.isFullCube(x + 1, y, z) && terrain.isFullCube(x - 1, y, z)
                && terrain.isFullCube(x, y + 1, z) && terrain.isFullCube(x, y - 1, z)
                && terrain.isFullCube(x, y, z + 1) && terrain.isFullCube(x, y, z - 1);
    }

    /** A box shape shared by every column of the same half-extents. */
    private BoxShape internedBox(float hx, float hy, float hz) {
        long key = (Math.min(0x1FFFFFL, Math.round(hx * 1024.0)) << 42)
                | (Math.min(0x1FFFFFL, Math.round(hy * 1024.0)) << 21)
                | Math.min(0x1FFFFFL, Math.round(hz * 1024.0));
        BoxShape shape = internedBoxes.get(key);
        if (shape == null) {
            shape = new BoxShape(new Vec3(hx, hy, hz), 0.0F);
            internedBoxes.put(key, shape);
        }
        return shape;
    }

    private void release(long key) {
        TerrainCell cell = cells.get(key);
        if (cell == null) {
            return;
        }
        cell.refCount = Math.max(0, cell.refCount - 1);
        if (cell.refCount == 0) {
            cell.unusedSince = tick;
            unusedCells.enqueue(key);
            unusedTicks.enqueue(tick);
        }
    }

    private void releaseAllTerrain(PhysicsBody body) {
        LongIterator it = body.acquiredTerrain.iterator();
        while (it.hasNext()) {
            release(it.nextLong());
        }
        body.acquiredTerrain.clear();
        body.hasRegion = false;
    }

    /**
     * Frees cells no body has used for longer than {@link #TERRAIN_TTL_TICKS}. The queue may hold
     * stale entries for cells that were reused or released again since; the recorded tick must
     * match the cell's {@code unusedSince} for the entry to count.
     */
    private void evictUnusedTerrain() {
        while (!unusedCells.isEmpty() && tick - unusedTicks.firstInt() > TERRAIN_TTL_TICKS) {
            long key = unusedCells.dequeueLong();
            int since = unusedTicks.dequeueInt();
            TerrainCell cell = cells.get(key);
            // A stale entry, or a cell a body claimed in between.
            if (cell == null || cell.refCount != 0 || cell.unusedSince != since) {
                continue;
            }
            cells.remove(key);
            removeFromSection(key);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Introspection and lifecycle
    // ---------------------------------------------------------------------------------------

    public int bodyCount() {
        return bodies.size();
    }

    public int activeBodyCount() {
        int active = 0;
        for (PhysicsBody body : bodies) {
            if (body.isActive()) {
                active++;
            }
        }
        return active;
    }

    public int jointCount() {
        return joints.size();
    }

    public int vehicleCount() {
        return vehicles.size();
    }

    /** Number of terrain columns currently resident. */
    public int terrainCellCount() {
        return cells.size();
    }

    /** Number of static terrain bodies currently in the world. */
    public int terrainColliderCount() {
        int colliders = 0;
        for (TerrainSection section : sections.values()) {
            colliders += section.bodyIds.size();
        }
        return colliders;
    }

    /** Length of one collision sub-step, in seconds. */
    public static float subStepSeconds() {
        return STEP_SECONDS / COLLISION_STEPS;
    }

    /** Wall time of the last step, in milliseconds. */
    public double lastStepMillis() {
        return lastStepNanos / 1.0e6;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        // Vehicles and joints first: their constraints reference bodies.
        for (PhysicsVehicle vehicle : vehicles) {
            removeVehicleConstraint(vehicle);
            vehicle.destroyed = true;
        }
        vehicles.clear();
        for (PhysicsJoint joint : joints) {
            removeConstraint(joint);
            joint.destroyed = true;
        }
        joints.clear();
        for (GroupFilterTableRef table : filterTables) {
            table.close();
        }
        filterTables.clear();
        filtered.clear();
        for (PhysicsBody body : bodies) {
            body.destroyed = true;
        }
        bodies.clear();
        cells.clear();
        unusedCells.clear();
        unusedTicks.clear();
        sections.clear();
        dirtySections.clear();
        internedBoxes.clear();
        system.removeAllBodies();
        system.destroyAllBodies();
        destroyed = true;
        ZarithJolt.LOGGER.info("Zarith: physics space destroyed for {}", name);
    }

    // ---------------------------------------------------------------------------------------
    //  Coordinates
    // ---------------------------------------------------------------------------------------

    /** 26-bit x, 26-bit z, 12-bit y, each sign-extended on unpacking. */
    static long pack(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    static int unpackX(long packed) {
        return (int) (packed << 0 >> 38);
    }

    static int unpackY(long packed) {
        return (int) (packed << 52 >> 52);
    }

    static int unpackZ(long packed) {
        return (int) (packed << 26 >> 38);
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }

}
