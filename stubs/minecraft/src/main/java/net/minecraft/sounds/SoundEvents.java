// Stand-in for Minecraft: the sounds the mod plays, registered under their ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only these eight sounds are registered here; Minecraft's SoundEvents registers every sound of
 * the game.
 */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> AXE_SCRAPE = holder("item.axe.scrape");
    public static final Holder.Reference<SoundEvent> AXE_STRIP = holder("item.axe.strip");
    public static final Holder.Reference<SoundEvent> AXE_WAX_OFF = holder("item.axe.wax_off");
    public static final SoundEvent FIRECHARGE_USE = register("item.firecharge.use");
    public static final SoundEvent FIRE_AMBIENT = register("block.fire.ambient");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
    public static final SoundEvent FLINTANDSTEEL_USE = register("item.flintandsteel.use");
    public static final SoundEvent GENERIC_SPLASH = register("entity.generic.splash");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id));
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        SoundEvent sound = register(name);
        return BuiltInRegistries.SOUND_EVENT.getOrThrow(ResourceKey.create(Registries.SOUND_EVENT, sound.location()));
    }
}
