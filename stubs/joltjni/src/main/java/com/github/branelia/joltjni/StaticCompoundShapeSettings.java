/*
 * Stand-in for the Jolt JNI binding: settings for a fixed compound of at least two children; its
 * centre of mass is the mass-weighted centre of the children.
 */
package com.github.branelia.joltjni;

import com.github.branelia.joltjni.readonly.ConstShape;
import com.github.branelia.joltjni.readonly.Vec3Arg;

import java.util.ArrayList;
import java.util.List;

public class StaticCompoundShapeSettings extends ShapeSettings {

    /** A child given as a shape or as settings to create one from. */
    private record SubShape(Vec3 position, Quat rotation, ConstShape shape, ShapeSettings settings) {
    }

    private final List<SubShape> subShapes = new ArrayList<>();

    public StaticCompoundShapeSettings() {
    }

    public void addShape(Vec3Arg position, Quat rotation, ConstShape shape) {
        subShapes.add(new SubShape(copy(position), copy(rotation), shape, null));
    }

    public void addShape(Vec3Arg position, Quat rotation, ShapeSettings settings) {
        subShapes.add(new SubShape(copy(position), copy(rotation), null, settings));
    }

    @Override
    public ShapeResult create() {
        if (subShapes.size() < 2) {
            return ShapeResult.failed("Compound needs at least 2 sub shapes, otherwise you should use a RotatedTranslatedShape!");
        }
        List<CompoundShape.Child> children = new ArrayList<>(subShapes.size());
        for (SubShape sub : subShapes) {
            Shape shape;
            if (sub.settings() != null) {
                ShapeResult result = sub.settings().create();
                if (result.hasError()) {
                    return result;
                }
                shape = result.shape();
            } else {
                shape = Shape.of(sub.shape());
            }
            children.add(CompoundShape.child(sub.position(), sub.rotation(), shape));
        }
        return ShapeResult.of(new CompoundShape(children, CompoundShape.massWeightedCentre(children)));
    }

    private static Vec3 copy(Vec3Arg v) {
        return new Vec3(v.getX(), v.getY(), v.getZ());
    }

    private static Quat copy(Quat q) {
        return new Quat(q.getX(), q.getY(), q.getZ(), q.getW());
    }
}
