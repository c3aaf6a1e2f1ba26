/*
 * Registers, on the mod bus, the physics block renderer and the two gear-shift key mappings, then
 * initialises the client side and points the shared network's client sender at the server.
 */
package com.brarira.zarith.neoforge;

import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.client.BlockGroupRenderer;
import com.brarira.zarith.client.VehicleControls;
import com.brarira.zarith.client.ZarithClient;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.network.ZarithPayload;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-only registrations, only set up when running on the client, wired on the mod bus.
 */
final class ZarithNeoForgeClient {

    private ZarithNeoForgeClient() {}

    static void init(IEventBus modBus) {
        // The entity type comes from the holder bound in the common constructor, which calls this
        // method only at its end, so the binding already exists.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(ZarithEntities.physicsBlock(), BlockGroupRenderer::new));
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            event.register(VehicleControls.SHIFT_UP);
            event.register(VehicleControls.SHIFT_DOWN);
        });
        ZarithClient.init();
        ZarithNetwork.setClientSender(data -> ClientPacketDistributor.sendToServer(new ZarithPayload(data)));
    }
}
