/*
 * Replaces the natural spawner's random spawn-position pick with one from AsyncSpawnManager, but
 * only for server levels while async spawning is enabled; otherwise the vanilla method runs
 * unchanged.
 */
package org.braretec.wmb.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_1948;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.spawn.AsyncSpawnManager;

@Mixin(class_1948.class)
public class NaturalSpawnerMixin {
    @Inject(method = "getRandomPosWithin", at = @At("HEAD"), cancellable = true)
    private static void wmb$randomPosAsync(class_1937 level, class_2818 chunk, CallbackInfoReturnable<class_2338> cir) {
        // Other level types return without touching cir, so the original method body still
        // computes the position.
        if (!(level instanceof class_3218 sl)) return;
        if (WmbConfig.get().asyncSpawn.enabled) {
            class_2338 pos = AsyncSpawnManager.nextOrRandom(sl, chunk);
            cir.setReturnValue(pos);
            cir.cancel();
        }
    }
}
