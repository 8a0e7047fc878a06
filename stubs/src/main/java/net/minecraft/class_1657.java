// Stand-in for Minecraft's Player (intermediary class_1657): messages go to the console.
package net.minecraft;

public class class_1657 extends class_1297 {
    public class_1657(class_1937 level) {
        super(null, level);
    }

    @Override
    public boolean isInWall() {
        return false;
    }

    public void method_7353(class_2561 message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
