// Stand-in for Minecraft's NaturalSpawner (intermediary class_1948): under a small cap, now and then
// asks for a random position in a chunk and spawns a zombie there when it is a free spot on the
// ground.
package net.minecraft;

public final class class_1948 {
    private class_1948() {}

    public static final int MOB_CAP = 100;

    public static void spawnForChunk(class_3218 level, class_2818 chunk) {
        if (level.field_9229.method_43048(20) != 0 || level.mobCount() >= MOB_CAP) return;
        class_2338 pos = getRandomPosWithin(level, chunk);
        if (pos.method_10264() != level.method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260())) return;
        class_1308 mob = class_1299.ZOMBIE.method_5883(level);
        mob.method_33574(new class_243(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5));
        level.method_8649(mob);
    }

    /** x and z anywhere in the chunk, y from the bottom of the world up to just above the ground. */
    private static class_2338 getRandomPosWithin(class_1937 level, class_2818 chunk) {
        class_1923 cp = chunk.method_12004();
        int x = cp.method_8326() + level.field_9229.method_43048(16);
        int z = cp.method_8328() + level.field_9229.method_43048(16);
        int top = level.method_8624(class_2902.class_2903.field_13203, x, z) + 1;
        int y = level.method_31607() + level.field_9229.method_43048(top - level.method_31607() + 1);
        return new class_2338(x, y, z);
    }
}
