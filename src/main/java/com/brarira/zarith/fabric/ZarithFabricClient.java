/*
 * Client-side Fabric wiring: it registers the renderer for the physics-block entity and sends
 * incoming payloads to ZarithNetwork.onClient. It then initializes the client core, registers the
 * two gear-shift key mappings and installs the client sender.
 */
package com.brarira.zarith.fabric;

import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.client.BlockGroupRenderer;
import com.brarira.zarith.client.VehicleControls;
import com.brarira.zarith.client.ZarithClient;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.network.ZarithPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public final class ZarithFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // This depends on the entity type that the main initializer bound earlier.
        EntityRendererRegistry.register(ZarithEntities.physicsBlock(), BlockGroupRenderer::new);
        ClientPlayNetworking.registerGlobalReceiver(ZarithPayload.TYPE,
                (payload, context) -> ZarithNetwork.onClient(payload.data()));
        ZarithClient.init();
        KeyMappingHelper.registerKeyMapping(VehicleControls.SHIFT_UP);
        KeyMappingHelper.registerKeyMapping(VehicleControls.SHIFT_DOWN);
        ZarithNetwork.setClientSender(data -> {
            // When the channel can't be sent on, for example with no connection or a server
            // without the mod, the data is dropped silently instead of being sent.
            if (ClientPlayNetworking.canSend(ZarithPayload.TYPE)) {
                ClientPlayNetworking.send(new ZarithPayload(data));
            }
        });
    }
}
