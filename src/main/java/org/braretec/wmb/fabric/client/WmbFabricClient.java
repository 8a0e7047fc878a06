/*
 * Fabric client entry point; it only hands client setup to WmbClient.init.
 */
package org.braretec.wmb.fabric.client;

import net.fabricmc.api.ClientModInitializer;

import org.braretec.wmb.client.WmbClient;

public final class WmbFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        WmbClient.init();
    }
}
