// Stand-in for Minecraft's Font (intermediary class_327): a fixed six-pixel advance, lines nine
// pixels high, glyphs drawn with a monospaced system font.
package net.minecraft;

public class class_327 {
    public final int field_1734 = 9;

    public int method_1727(String text) {
        return text.length() * 6;
    }
}
