// Stand-in for Minecraft 1.21.1's Level: a world of chunks of blocks, entities, a biome, time and weather, filled by the host.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
	public static final ResourceKey<Level> OVERWORLD = key("overworld");
	public static final ResourceKey<Level> NETHER = key("the_nether");
	public static final ResourceKey<Level> END = key("the_end");
	private static final int MAX_BUILD_HEIGHT = 320;

	public final boolean isClientSide;
	private final ResourceKey<Level> dimension;
	private final DimensionType dimensionType;
	private final Map<Long, LevelChunk> chunks = new HashMap<>();
	private final List<Entity> entities = new ArrayList<>();
	private Holder<Biome> biome = new Holder.Reference<>(Biomes.PLAINS, new Biome(0.8F));
	private long dayTime;
	private float rainLevel;

	protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
		this.dimension = dimension;
		this.isClientSide = isClientSide;
		dimensionType = new DimensionType(dimension == NETHER ? OptionalLong.of(18000L)
			: dimension == END ? OptionalLong.of(6000L) : OptionalLong.empty());
	}

	private static ResourceKey<Level> key(String name) {
		return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public DimensionType dimensionType() {
		return dimensionType;
	}

	public boolean hasChunk(int x, int z) {
		return chunks.containsKey(chunkKey(x, z));
	}

	public LevelChunk getChunk(int x, int z) {
		return chunks.computeIfAbsent(chunkKey(x, z), key -> new LevelChunk());
	}

	private static long chunkKey(int x, int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	private LevelChunk getChunkAt(BlockPos pos) {
		return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
	}

	private LevelChunk loadedChunkAt(BlockPos pos) {
		return chunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		LevelChunk chunk = loadedChunkAt(pos);
		return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
	}

	/**
	 * This always returns true and only stores the state, while Minecraft returns false outside
	 * the build height and also updates neighbours and clients.
	 */
	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		getChunkAt(pos).setBlockState(pos, state);
		return true;
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		LevelChunk chunk = loadedChunkAt(pos);
		return chunk == null ? null : chunk.getBlockEntity(pos);
	}

	public void setBlockEntity(BlockEntity blockEntity) {
		getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
	}

	/** Whether no block stands above the position up to the build height. */
	public boolean canSeeSky(BlockPos pos) {
		// Any non-air block, glass included, counts as cover up to 320 in every dimension, while
		// Minecraft instead checks whether the position gets full sky light.
		for (int y = pos.getY() + 1; y < MAX_BUILD_HEIGHT; y++) {
			if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
		}
		return true;
	}

	public Holder<Biome> getBiome(BlockPos pos) {
		// Every position shares one biome here, while Minecraft looks the biome up for each
		// position.
		return biome;
	}

	public void setBiome(Holder<Biome> biome) {
		this.biome = biome;
	}

	public long getDayTime() {
		return dayTime;
	}

	public void setDayTime(long dayTime) {
		this.dayTime = dayTime;
	}

	/** Night from dusk (13000) to dawn (23000) in a dimension whose time runs. */
	public boolean isNight() {
		long time = Math.floorMod(dayTime, 24000L);
		// Night is a fixed tick window here, while Minecraft takes night from how dark the sky is.
		return !dimensionType.hasFixedTime() && time >= 13000L && time < 23000L;
	}

	public void setRainLevel(float rainLevel) {
		this.rainLevel = rainLevel;
	}

	public boolean isRaining() {
		return rainLevel > 0.2F;
	}

	public boolean isRainingAt(BlockPos pos) {
		// The biome is ignored, so snowy or dry places count as raining too, unlike Minecraft.
		return isRaining() && canSeeSky(pos);
	}

	public boolean addFreshEntity(Entity entity) {
		if (entities.contains(entity)) return false;
		entities.add(entity);
		return true;
	}

	public Entity getEntity(int id) {
		for (Entity entity : entities) {
			if (entity.getId() == id) return entity;
		}
		return null;
	}

	public List<? extends Player> players() {
		List<Player> players = new ArrayList<>();
		for (Entity entity : entities) {
			if (entity instanceof Player player) players.add(player);
		}
		return players;
	}

	public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
		List<Entity> found = new ArrayList<>();
		for (Entity entity : entities) {
			if (entity != except && entity.getBoundingBox().intersects(area) && filter.test(entity)) found.add(entity);
		}
		return found;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
		return getEntitiesOfClass(type, area, entity -> true);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
		List<T> found = new ArrayList<>();
		for (Entity entity : entities) {
			if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}
}
