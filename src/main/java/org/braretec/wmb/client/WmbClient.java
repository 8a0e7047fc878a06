/*
 * Registers a client keybinding that opens a heatmap screen showing the last heatmap handed to
 * setLastHeatmap. On each client tick, every pending key press is handled; if no heatmap has
 * arrived yet, a hint to use the heatmap command is sent to the player instead.
 */
package org.braretec.wmb.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import net.minecraft.class_2561;
import net.minecraft.class_304;

import org.braretec.wmb.regional.RegionalTpsService;

public final class WmbClient {
    /**
     * Null until the first setLastHeatmap call, and each later call replaces it, so the screen
     * always opens on the most recent heatmap.
     */
    private static RegionalTpsService.Heatmap LAST;
    private WmbClient() {}

    // Keybinding for heat map screen (default key: H)
    public static final class_304 OPEN_HEATMAP = new class_304(
            "key.wmb.open_heatmap",
            72,
            "key.categories.wmb"
    );

    public static void init() {
        // Register keybinds
        KeyMappingRegistry.register(OPEN_HEATMAP);

        // Client tick handler for prompts/screen open
        ClientTickEvent.CLIENT_POST.register(mc -> {
            while (OPEN_HEATMAP.method_1436()) {
                if (LAST != null) {
                    HeatmapScreen.open(LAST);
                } else if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("[WMB] No heatmap received yet. Use /wmb heatmap."), true);
                }
            }
        });
    }

    public static void setLastHeatmap(RegionalTpsService.Heatmap heatmap) {
        LAST = heatmap;
    }
}
