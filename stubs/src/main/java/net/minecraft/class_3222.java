// Stand-in for Minecraft's ServerPlayer (intermediary class_3222): the local player on the server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/**
 * The permission level is fixed here, while the game derives it from the op list.
 */
public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    private final String name;
    public final int permissionLevel;

    public class_3222(MinecraftServer server, class_3218 level, String name, int permissionLevel) {
        super(level);
        this.field_13995 = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public class_3218 method_51469() { return (class_3218) level; }

    @Override
    public String method_5820() { return name; }
}
