package org.braretec.wmb.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.wmb.regional.RegionalTpsService;

/**
 * Regional TPS scheduling: gate chunk ticks per region, and record load
 * samples per region.
 *
 * When a region is throttled, the chunk tick within that region is skipped for the current tick.
 * @see RegionalTpsService
 */
@Mixin(class_3218.class)
public class ServerLevelMixin {
    @Inject(method = "tickChunk", at = @At("HEAD"), cancellable = true)
    private void wmb$gateRandomTicks(class_2818 chunk, int randomTickSpeed, CallbackInfo ci) {
        class_3218 level = (class_3218) (Object) this;
        int cx = chunk.method_12004().field_9181;
        int cz = chunk.method_12004().field_9180;
        // Simple gating based on region budget; fully bypass sub-phases for non-allowed regions
        if (!RegionalTpsService.allowRegionTick(level, cx, cz, true)) {
            ci.cancel();
            return;
        }
        // Approximate a center position for load accounting
        class_2338 approxCenter = new class_2338((cx << 4) + 8, level.method_31607() + 1, (cz << 4) + 8);
        RegionalTpsService.recordScheduledTick(level, approxCenter);
    }
}
