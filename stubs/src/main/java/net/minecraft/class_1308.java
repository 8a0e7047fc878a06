// Stand-in for Minecraft's Mob (intermediary class_1308): an entity whose server AI step wanders
// through its navigation.
package net.minecraft;

public class class_1308 extends class_1297 {
    private final class_1408 navigation = new class_1408(this);
    public boolean leashed;
    public boolean persistent;
    public class_1297 target;
    /** How many AI steps really ran. */
    public int aiSteps;

    public class_1308(class_1299<?> type, class_1937 level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (!method_31481()) serverAiStep();
    }

    /** Now and then walks to a random spot within eight blocks, then follows the path. */
    protected void serverAiStep() {
        aiSteps++;
        if (navigation.method_6357() && level.field_9229.method_43048(40) == 0) {
            double tx = method_23317() + level.field_9229.method_43048(17) - 8;
            double tz = method_23321() + level.field_9229.method_43048(17) - 8;
            navigation.method_6337(tx, method_23318(), tz, 1.0);
        }
        navigation.tick();
    }

    public class_1408 method_5942() { return navigation; }

    public boolean method_5934() { return leashed; }

    public boolean method_5947() { return persistent; }

    public class_1297 method_5968() { return target; }
}
