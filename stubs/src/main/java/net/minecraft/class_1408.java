// Stand-in for Minecraft's PathNavigation (intermediary class_1408): straight-line paths over the flat
// ground, followed a little each AI step.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1408 {
    protected class_1308 field_6684;
    private class_11 path;
    private double speed;

    public class_1408(class_1308 mob) {
        this.field_6684 = mob;
    }

    public boolean method_6337(double x, double y, double z, double speed) {
        class_11 p = createPath(class_2338.containing(x, y, z), 1);
        this.path = p;
        this.speed = speed;
        return p != null;
    }

    /** One node per block along the line from the mob to the target, at the target's height. */
    public class_11 createPath(class_2338 target, int accuracy) {
        // accuracy is ignored and no block is checked; the game's path finder avoids obstacles and
        // uses accuracy for how near the path's end may be.
        class_2338 from = field_6684.method_24515();
        int dx = target.method_10263() - from.method_10263();
        int dz = target.method_10260() - from.method_10260();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        List<class_2338> nodes = new ArrayList<>(steps);
        for (int i = 1; i <= steps; i++) {
            nodes.add(new class_2338(from.method_10263() + Math.round((float) dx * i / steps),
                    target.method_10264(), from.method_10260() + Math.round((float) dz * i / steps)));
        }
        return nodes.isEmpty() ? null : new class_11(nodes);
    }

    public class_11 createPath(class_1297 entity, int accuracy) {
        return createPath(entity.method_24515(), accuracy);
    }

    public class_11 method_6345() { return path; }

    public boolean method_6357() { return path == null || path.isDone(); }

    /** Moves the mob up to speed * 0.25 blocks toward the next node. */
    public void tick() {
        if (method_6357()) {
            field_6684.deltaMovement = class_243.ZERO;
            return;
        }
        class_2338 node = path.nodes.get(path.next);
        double tx = node.method_10263() + 0.5, tz = node.method_10260() + 0.5;
        double dx = tx - field_6684.method_23317(), dz = tz - field_6684.method_23321();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double step = Math.min(dist, speed * 0.25);
        double mx = dist > 0 ? dx / dist * step : 0, mz = dist > 0 ? dz / dist * step : 0;
        field_6684.deltaMovement = new class_243(mx, 0, mz);
        // Sets the position directly; the game steers the mob through its move control instead.
        field_6684.method_33574(new class_243(field_6684.method_23317() + mx, node.method_10264(), field_6684.method_23321() + mz));
        if (dist - step < 0.1) path.next++;
    }
}
