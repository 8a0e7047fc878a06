// Stand-in for Minecraft's Entity (intermediary class_1297): position, age, tags, the players that see
// it, and the suffocation check of a flat world.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public int field_6012;
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final class_1299<?> type;
    protected class_1937 level;
    private double x, y, z;
    protected class_243 deltaMovement = class_243.ZERO;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    public String customName;
    public final Set<class_3222> seenBy = new HashSet<>();
    public float health = 20.0F;
    /** How often isInWall really looked at the blocks. */
    public int wallChecks;

    public class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.level = level;
    }

    public void tick() {
        field_6012++;
        if (isInWall()) {
            // Health drops by one on every tick spent in a wall; the game instead calls hurt,
            // whose invulnerability time lets this land only once in ten ticks.
            health -= 1.0F;
            // Removed at once, without the game's 20-tick death animation.
            if (health <= 0.0F) method_31472();
        }
    }

    /** Whether the block at the eyes is solid: on the flat world, below the surface. */
    public boolean isInWall() {
        wallChecks++;
        return Math.floor(y + 1.62) < level.method_8624(class_2902.class_2903.field_13203, method_31477(), method_31479());
    }

    public class_1937 method_37908() { return level; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public int method_31477() { return (int) Math.floor(x); }

    public int method_31479() { return (int) Math.floor(z); }

    public class_2338 method_24515() { return class_2338.containing(x, y, z); }

    public class_243 method_19538() { return new class_243(x, y, z); }

    public class_243 method_18798() { return deltaMovement; }

    public void method_33574(class_243 pos) {
        this.x = pos.field_1352;
        this.y = pos.field_1351;
        this.z = pos.field_1350;
    }

    /**
     * One 0.6 by 1.8 box for every type; the game sizes the box by entity type.
     */
    public class_238 method_5829() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public UUID method_5667() { return uuid; }

    public int method_5628() { return id; }

    public String method_5820() { return uuid.toString(); }

    public class_1299<?> method_5864() { return type; }

    public class_2561 method_5477() {
        return class_2561.method_43470(customName != null ? customName : type.method_5882());
    }

    public boolean method_16914() { return customName != null; }

    public boolean method_31481() { return removed; }

    public boolean method_5805() { return !removed && health > 0.0F; }

    public void method_31472() { removed = true; }

    public Set<String> method_5752() { return tags; }

    public boolean method_5780(String tag) { return tags.add(tag); }

    public void method_5837(class_3222 player) { seenBy.add(player); }

    public void method_5742(class_3222 player) { seenBy.remove(player); }
}
