// Stand-in for the host (the weapons mod): the weapons mod's ballistics.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.phys.Vec3;

public final class RangeTool {
    private static final double MAX_TICKS = 200;

    private RangeTool() {
    }

    /**
     * The launch velocity of [speed] that meets a target moving at [targetVelocity] under
     * [gravity] per tick squared, on the first meeting; NaN in every part when none exists.
     */
    public static Vec3 calculateFiringSolution(Vec3 from, Vec3 target, Vec3 targetVelocity, double speed, double gravity) {
        double previous = miss(from, target, targetVelocity, speed, gravity, 0.05);
        for (double t = 0.1; t <= MAX_TICKS; t += 0.05) {
            double now = miss(from, target, targetVelocity, speed, gravity, t);
            if (previous > 0 && now <= 0) {
                double low = t - 0.05;
                double high = t;
                for (int i = 0; i < 60; i++) {
                    double mid = (low + high) / 2;
                    if (miss(from, target, targetVelocity, speed, gravity, mid) > 0) low = mid;
                    else high = mid;
                }
                return velocity(from, target, targetVelocity, gravity, high);
            }
            previous = now;
        }
        return new Vec3(Double.NaN, Double.NaN, Double.NaN);
    }

    private static Vec3 velocity(Vec3 from, Vec3 target, Vec3 targetVelocity, double gravity, double t) {
        Vec3 meet = target.add(targetVelocity.scale(t));
        return meet.subtract(from).add(0, gravity * t * t / 2, 0).scale(1.0 / t);
    }

    private static double miss(Vec3 from, Vec3 target, Vec3 targetVelocity, double speed, double gravity, double t) {
        return velocity(from, target, targetVelocity, gravity, t).length() - speed;
    }
}
