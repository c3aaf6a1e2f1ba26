/*
 * Registers client-only hooks on the mod bus: the physics block renderer and two vehicle key
 * mappings. It then starts the shared client code and gives ZarithNetwork a sender that wraps
 * outgoing bytes in the common Packet.
 */
package com.brarira.zarith.forge;

import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.client.BlockGroupRenderer;
import com.brarira.zarith.client.VehicleControls;
import com.brarira.zarith.client.ZarithClient;
import com.brarira.zarith.network.ZarithNetwork;

import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

final class ZarithForgeClient {

    private ZarithForgeClient() {
    }

    static void init(IEventBus modBus) {
        // The entity type is looked up when the event fires, after entity registration, not when
        // init runs.
        modBus.addListener(EventPriority.NORMAL, false, EntityRenderersEvent.RegisterRenderers.class,
                event -> event.registerEntityRenderer(ZarithEntities.physicsBlock(), BlockGroupRenderer::new));

        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, event -> {
            event.register(VehicleControls.SHIFT_UP);
            event.register(VehicleControls.SHIFT_DOWN);
        });

        ZarithClient.init();
        // Packets sent this way arrive at the server with a non-null sender, which routes them to
        // onServer.
        ZarithNetwork.setClientSender(data -> ZarithForge.CHANNEL.sendToServer(new ZarithForge.Packet(data)));
    }
}
