/*
 * Reuses a false isInWall answer for entities in a class_3218 level. The RETURN injection stores
 * each real result with its field_6012 value and position. The HEAD injection then returns false
 * without running the method when the stored result was false, fewer than suffocationInterval
 * ticks have passed and the entity has moved less than 0.01 blocks. True results are never reused,
 * so an entity found inside a block is checked on every call.
 */
package org.braretec.wmb.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.wmb.config.WmbConfig;

@Mixin(class_1297.class)
public abstract class EntitySuffocationMixin {
    /**
     * Integer.MIN_VALUE means no real check has been stored yet.
     */
    @Unique private int wmb$lastSuffoCheckTick = Integer.MIN_VALUE;
    @Unique private boolean wmb$lastSuffoResult = false;
    /**
     * The coordinates stay NaN until the first stored check; the HEAD code treats NaN as zero
     * movement.
     */
    @Unique private double wmb$lastX = Double.NaN;
    @Unique private double wmb$lastY = Double.NaN;
    @Unique private double wmb$lastZ = Double.NaN;

    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
    private void wmb$rateLimitIsInWall(CallbackInfoReturnable<Boolean> cir) {
        class_1297 self = (class_1297)(Object)this;
        if (!(self.method_37908() instanceof class_3218)) return;
        int interval = WmbConfig.get().checks.suffocationInterval;
        if (interval <= 1) return; // no-op
        int now = self.field_6012;
        // The delta >= 0 test below refuses reuse if the counter is lower than the stored tick.
        int delta = now - wmb$lastSuffoCheckTick;
        boolean hasLast = wmb$lastSuffoCheckTick != Integer.MIN_VALUE;

        // Only use cached result if:
        // 1. We have a previous check
        // 2. Within interval
        // 3. Cached result was FALSE (not in wall) - safe to assume still false with small movements
        // 4. Position hasn't changed significantly
        if (hasLast && !wmb$lastSuffoResult && delta >= 0 && delta < interval) {
            double dx = self.method_23317() - (Double.isNaN(wmb$lastX) ? self.method_23317() : wmb$lastX);
            double dy = self.method_23318() - (Double.isNaN(wmb$lastY) ? self.method_23318() : wmb$lastY);
            double dz = self.method_23321() - (Double.isNaN(wmb$lastZ) ? self.method_23321() : wmb$lastZ);
            double moved2 = dx*dx + dy*dy + dz*dz;

            // Only cache if movement is small (entity essentially stationary)
            if (moved2 < 1e-4) {
                cir.setReturnValue(false);
                cir.cancel();
            }
        }
    }

    /**
     * Calls cancelled at HEAD end before this point, so only real evaluations refresh the
     * timestamp, and a reused false can't stretch past the interval.
     */
    @Inject(method = "isInWall", at = @At("RETURN"))
    private void wmb$cacheIsInWall(CallbackInfoReturnable<Boolean> cir) {
        class_1297 self = (class_1297)(Object)this;
        if (!(self.method_37908() instanceof class_3218)) return;
        wmb$lastSuffoCheckTick = self.field_6012;
        wmb$lastSuffoResult = Boolean.TRUE.equals(cir.getReturnValue());
        wmb$lastX = self.method_23317();
        wmb$lastY = self.method_23318();
        wmb$lastZ = self.method_23321();
    }
}
