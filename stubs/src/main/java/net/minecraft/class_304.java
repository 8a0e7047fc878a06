// Stand-in for Minecraft's KeyMapping (intermediary class_304): counts presses of its key until they
// are consumed.
package net.minecraft;

public class class_304 {
    public final int key;
    private int clickCount;

    public class_304(String name, int key, String category) {
        this.key = key;
    }

    public void click() { clickCount++; }

    public boolean method_1436() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
