// Stand-in for Minecraft's PoseStack: a stack of model transforms, each a position matrix.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public Pose last() {
        return poses.peek();
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(last().pose)));
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
    }

    public void mulPose(Matrix4f matrix) {
        last().pose.mul(matrix);
    }

    public record Pose(Matrix4f pose) {
        /** The direction (x, y, z) turned by this pose's normal matrix, unit length, into out. */
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return pose.normal(new Matrix3f()).transform(out.set(x, y, z)).normalize();
        }
    }
}
