// Stand-in for Minecraft's BlockBehaviour: a block's properties and its per-state behaviour, with
// BlockStateBase answering for one state (values of the block's properties) by asking its block.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Light, rendering, solidity and redstone conduction come from a few fixed properties here, where
 * Minecraft's properties hold per-state functions.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final float destroyTime;
    protected final float explosionResistance;
    protected final float friction;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        destroyTime = properties.destroyTime;
        explosionResistance = properties.explosionResistance;
        friction = properties.friction;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.shape;
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? getShape(state, level, pos) : Shapes.empty();
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation orientation,
            boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int type, int data) {
        return false;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluid.EMPTY.defaultFluidState();
    }

    /** How a block's physical traits are set up when it is made. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        boolean hasCollision = true;
        boolean isAir;
        boolean replaceable;
        boolean redstoneConductor = true;
        VoxelShape shape = Shapes.block();
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties noCollision() {
            hasCollision = false;
            redstoneConductor = false;
            return this;
        }

        /** A shape smaller than a full block, which conducts no redstone. */
        public Properties shape(VoxelShape shape) {
            // Minecraft's Properties have no shape setting; its blocks give shapes by overriding
            // getShape per state.
            this.shape = shape;
            redstoneConductor = false;
            return this;
        }

        public Properties air() {
            isAir = true;
            shape = Shapes.empty();
            return noCollision().replaceable();
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            pushReaction = reaction;
            return this;
        }
    }

    /** One state of a block: the block and the values of its properties. */
    public abstract static class BlockStateBase {
        protected final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return tag.contains(owner);
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            T value = (T) values.get(property);
            if (value == null) throw new IllegalArgumentException("No property " + property + " on " + owner);
            return value;
        }

        public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
            return owner.stateWith(asState(), property, value);
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public SoundType getSoundType() {
            return owner.properties.soundType;
        }

        public PushReaction getPistonPushReaction() {
            return owner.properties.pushReaction;
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return owner.getShape(asState(), level, pos);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return owner.getCollisionShape(asState(), level, pos);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            // Compares by identity with the shared full-block shape, where Minecraft compares
            // geometry, so an equal cube built separately counts as not full here.
            return getCollisionShape(level, pos) == Shapes.block();
        }

        /** Air and liquids are not drawn as block models. */
        public RenderShape getRenderShape() {
            return owner.properties.isAir || owner instanceof LiquidBlock ? RenderShape.INVISIBLE : RenderShape.MODEL;
        }

        /** Drawn as an opaque full block, hiding the faces behind it. */
        public boolean isSolidRender() {
            // A noCollision block keeps the full shape and counts as solid here; in Minecraft
            // noCollision also stops a block occluding.
            return owner.properties.shape == Shapes.block();
        }

        /** Shade of the block's neighbours' corners: a full block darkens them. */
        public float getShadeBrightness(BlockGetter level, BlockPos pos) {
            return isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
        }

        /** Fire and lava give off full light, nothing else does. */
        public int getLightEmission() {
            // Torches, glowstone and other lit blocks emit nothing here, and every fire gives 15,
            // where Minecraft's soul fire gives 10.
            return owner instanceof BaseFireBlock || getFluidState().is(FluidTags.LAVA) ? 15 : 0;
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            return owner.properties.redstoneConductor && !isSignalSource();
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block source, Orientation orientation,
                boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, source, orientation, movedByPiston);
        }

        public void onPlace(Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, old, movedByPiston);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<?> type) {
            return owner instanceof EntityBlock block ? (BlockEntityTicker<T>) block.getTicker(level, asState(), type) : null;
        }

        public boolean triggerEvent(Level level, BlockPos pos, int type, int data) {
            return owner.triggerEvent(asState(), level, pos, type, data);
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.destroyTime;
        }

        /** The share of the block a player breaks per tick: hand speed over hardness, as with no tool. */
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            float hardness = getDestroySpeed(level, pos);
            // The player is ignored: no tools, efficiency or mining fatigue, and blocks needing a
            // tool still divide by 30, where Minecraft divides by 100; hardness 1.5 gives 1 / 1.5
            // / 30, about 0.022, so 45 ticks.
            return hardness < 0 ? 0 : hardness == 0 ? 1 : 1 / hardness / 30;
        }

        /** This state turned about the vertical axis: its facing turns, X and Z axes swap on quarter turns. */
        public BlockState rotate(Rotation rotation) {
            // Minecraft leaves a state as is unless its block overrides rotate; here any block
            // with a horizontal facing or axis property is turned.
            BlockState state = asState();
            if (hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                        rotation.rotate(getValue(BlockStateProperties.HORIZONTAL_FACING)));
            }
            if (hasProperty(BlockStateProperties.AXIS) && rotation.ordinal() % 2 == 1
                    && getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
                state = state.setValue(BlockStateProperties.AXIS,
                        getValue(BlockStateProperties.AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
            return state;
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder(owner.toString());
            if (!values.isEmpty()) {
                out.append('[');
                values.forEach((p, v) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
                        .append(p.getName()).append('=').append(v.toString().toLowerCase(java.util.Locale.ROOT)));
                out.append(']');
            }
            return out.toString();
        }
    }
}
