// Stand-in for Minecraft's Screen (intermediary class_437): title, size and font, init when opened,
// mouse handlers that do nothing, and ESC closing it.
package net.minecraft;

/**
 * Mouse handlers here return false instead of passing events to child widgets.
 */
public class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected class_310 field_22787;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public final void init(class_310 minecraft, int width, int height) {
        this.field_22787 = minecraft;
        this.field_22793 = minecraft.font;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {}

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    public void method_25420(class_332 graphics) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xFF101010);
    }

    public boolean method_25421() { return true; }

    public boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }

    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double delta) { return false; }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // This closes even when method_25421 returns false, which the game checks first.
        if (keyCode == 256) {
            field_22787.method_1507(null);
            return true;
        }
        return false;
    }
}
