package org.braretec.wmb.fabric;

import net.fabricmc.api.ModInitializer;

import org.braretec.wmb.Wmb;

/**
 * Fabric main entry point. All common setup is handed to Wmb.
 */
public final class WmbFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Wmb.init();
    }
}
