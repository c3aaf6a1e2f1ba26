// Stand-in for Minecraft's Blocks: the blocks the mod names plus a few common building blocks, each
// registered under its minecraft: id (with a block item unless it cannot be held).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Registers a small subset of Minecraft's blocks, creating each block item here unless the block
 * cannot be held, where Minecraft makes them in Items. It sets fire odds for a few blocks, which
 * Minecraft does in FireBlock's bootstrap. The repeater, campfire, oak leaves and iron chain get
 * no state properties, so the repeater has no facing or delay and the chain always stands upright.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()), false);
    public static final Block STONE = solid("stone", 1.5F, 6, SoundType.STONE);
    public static final Block COBBLESTONE = solid("cobblestone", 2, 6, SoundType.STONE);
    public static final Block DIRT = solid("dirt", 0.5F, 0.5F, SoundType.GRAVEL);
    public static final Block GRASS_BLOCK = solid("grass_block", 0.6F, 0.6F, SoundType.GRASS);
    public static final Block SAND = solid("sand", 0.5F, 0.5F, SoundType.SAND);
    public static final Block GLASS = solid("glass", 0.3F, 0.3F, SoundType.GLASS);
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5F).friction(0.98F)
            .sound(SoundType.GLASS)), true);
    public static final Block OAK_PLANKS = solid("oak_planks", 2, 3, SoundType.WOOD);
    public static final Block OAK_LOG = register("oak_log",
            new Block(Properties.of().strength(2).sound(SoundType.WOOD), BlockStateProperties.AXIS), true);
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log",
            new Block(Properties.of().strength(2).sound(SoundType.WOOD), BlockStateProperties.AXIS), true);
    public static final Block OAK_LEAVES = solid("oak_leaves", 0.2F, 0.2F, SoundType.GRASS);
    public static final Block WHITE_WOOL = solid("white_wool", 0.8F, 0.8F, SoundType.WOOL);
    public static final Block WHITE_CARPET = register("white_carpet", new Block(Properties.of().strength(0.1F)
            .sound(SoundType.WOOL).shape(Shapes.box(0, 0, 0, 1, 1 / 16.0, 1))), true);
    public static final Block BLACK_CONCRETE = solid("black_concrete", 1.8F, 1.8F, SoundType.STONE);
    public static final Block IRON_BLOCK = solid("iron_block", 5, 6, SoundType.METAL);
    public static final Block GOLD_BLOCK = solid("gold_block", 3, 6, SoundType.METAL);
    public static final Block IRON_CHAIN = register("iron_chain", new Block(Properties.of().strength(5, 6)
            .sound(SoundType.CHAIN).shape(Shapes.box(6.5 / 16, 0, 6.5 / 16, 9.5 / 16, 1, 9.5 / 16))), true);
    public static final Block COPPER_BLOCK = solid("copper_block", 3, 6, SoundType.METAL);
    public static final Block EXPOSED_COPPER = solid("exposed_copper", 3, 6, SoundType.METAL);
    public static final Block WAXED_COPPER_BLOCK = solid("waxed_copper_block", 3, 6, SoundType.METAL);
    public static final Block TNT = solid("tnt", 0, 0, SoundType.GRASS);
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of()
            .strength(5, 6).sound(SoundType.METAL)), true);
    public static final Block REPEATER = register("repeater", new DiodeBlock(Properties.of()
            .shape(Shapes.box(0, 0, 0, 1, 2 / 16.0, 1)).sound(SoundType.STONE)), true);
    public static final Block WATER = register("water", new LiquidBlock(Fluid.WATER), false);
    public static final Block LAVA = register("lava", new LiquidBlock(Fluid.LAVA), false);
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().noCollision().replaceable()
            .sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)), false);
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Properties.of().strength(2)
            .sound(SoundType.WOOD).shape(Shapes.box(0, 0, 0, 1, 7 / 16.0, 1))), true);
    public static final Block MOVING_PISTON = register("moving_piston", new net.minecraft.world.level.block.piston
            .MovingPistonBlock(Properties.of().strength(-1, 0).noCollision().pushReaction(PushReaction.BLOCK)), false);

    static {
        BlockTags.FIRE.add(FIRE);
        FireBlock fire = (FireBlock) FIRE;
        fire.setFlammable(OAK_PLANKS, 5, 20);
        fire.setFlammable(OAK_LOG, 5, 5);
        fire.setFlammable(STRIPPED_OAK_LOG, 5, 5);
        fire.setFlammable(OAK_LEAVES, 30, 60);
        fire.setFlammable(WHITE_WOOL, 30, 60);
        fire.setFlammable(WHITE_CARPET, 60, 20);
        fire.setFlammable(TNT, 15, 100);
    }

    private Blocks() {
    }

    private static Block solid(String name, float hardness, float resistance, SoundType sound) {
        return register(name, new Block(Properties.of().strength(hardness, resistance).sound(sound)), true);
    }

    private static Block register(String name, Block block, boolean item) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        if (item) Registry.register(BuiltInRegistries.ITEM, id, new Item(block, 0));
        return block;
    }
}
