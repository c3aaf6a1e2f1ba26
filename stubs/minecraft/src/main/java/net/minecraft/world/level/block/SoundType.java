// Stand-in for Minecraft's SoundType: the sounds a block makes, named after its material.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Only break, place and hit sounds, named from the material; Minecraft's sound types also carry
 * step and fall sounds.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType EMPTY = new SoundType("empty");

    private final SoundEvent breakSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;

    public SoundType(String material) {
        breakSound = event(material, "break");
        placeSound = event(material, "place");
        hitSound = event(material, "hit");
    }

    private static SoundEvent event(String material, String what) {
        return new SoundEvent(Identifier.withDefaultNamespace("block." + material + "." + what));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    /** Every material sounds at full volume and normal pitch. */
    public float getVolume() {
        return 1;
    }

    public float getPitch() {
        return 1;
    }
}
