package org.braretec.wmb.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5562;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.braretec.wmb.regional.RegionalTpsService;

@Mixin(class_1937.class)
public class LevelMixin {
    // Throttle block entity ticks directly
    @Redirect(
        method = "tickBlockEntities",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/TickingBlockEntity;tick()V")
    )
    private void wmb$gateBlockEntityTicker(class_5562 tickingBlockEntity) {
        class_1937 lvl = (class_1937)(Object)this;
        if (lvl instanceof class_3218 server) {
            // Shifting by 4 floors toward negative infinity, so block -1 lands in chunk -1, not
            // chunk 0.
            class_2338 pos = tickingBlockEntity.method_31705();
            int cx = pos.method_10263() >> 4;
            int cz = pos.method_10260() >> 4;

            // Check if this chunk should tick this tick (Region TPS budgets)
            if (!RegionalTpsService.allowRegionTick(server, cx, cz, true)) {
                // A skipped ticker is neither run nor counted this tick.
                return; // Skip this tile tick
            }

            // Total tick counter
            RegionalTpsService.recordBlockEntityTick(server, pos);

            // Execute the block entity's tick
            tickingBlockEntity.method_31703();
            return;
        }
        // No throttling for client-side levels
        tickingBlockEntity.method_31703();
    }
}
