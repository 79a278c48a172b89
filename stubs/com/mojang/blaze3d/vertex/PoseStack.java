// Stand-in for Blaze3D's PoseStack class (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    public Pose last() {
        return this.pose;
    }

    public void mulPose(Matrix4f pose) {
        this.pose.pose.mul(pose);
    }

    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return this.pose;
        }
    }
}
