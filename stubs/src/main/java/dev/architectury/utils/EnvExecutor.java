// Stand-in for Architectury's EnvExecutor. The stand-in game is a singleplayer game, so it is the
// client environment.
package dev.architectury.utils;

import java.util.function.Supplier;

public final class EnvExecutor {
    private EnvExecutor() {}

    public static void runInEnv(Env env, Supplier<Runnable> task) {
        if (env == Env.CLIENT) task.get().run();
    }
}
