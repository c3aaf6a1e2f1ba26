// Stand-in for Minecraft's PipeBlock: the boolean state property of each side a block reaches to.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

public final class PipeBlock {
    public static final Map<Direction, Property<Boolean>> PROPERTY_BY_DIRECTION = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) PROPERTY_BY_DIRECTION.put(d, Property.bool(d.getName()));
    }

    private PipeBlock() {
    }
}
