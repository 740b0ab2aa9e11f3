// Stand-in for Minecraft 1.21.1's EntityType: a kind of entity with its default size, registered as minecraft:<name>.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;

public class EntityType<T extends Entity> {
	public static final EntityType<Player> PLAYER = register("player", new EntityDimensions(0.6F, 1.8F, 1.62F));
	public static final EntityType<Boat> BOAT = register("boat", new EntityDimensions(1.375F, 0.5625F, 0.5625F));
	public static final EntityType<ChestBoat> CHEST_BOAT = register("chest_boat", new EntityDimensions(1.375F, 0.5625F, 0.5625F));
	public static final EntityType<Pig> PIG = register("pig", EntityDimensions.scalable(0.9F, 0.9F));
	public static final EntityType<Strider> STRIDER = register("strider", EntityDimensions.scalable(0.9F, 1.7F));
	public static final EntityType<Creeper> CREEPER = register("creeper", EntityDimensions.scalable(0.6F, 1.7F));
	public static final EntityType<Warden> WARDEN = register("warden", EntityDimensions.scalable(0.9F, 2.9F));
	public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", EntityDimensions.scalable(0.0F, 0.0F));
	public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", EntityDimensions.scalable(0.25F, 0.25F));

	private final EntityDimensions dimensions;

	public EntityType(EntityDimensions dimensions) {
		this.dimensions = dimensions;
	}

	public static <T extends Entity> EntityType<T> register(String name, EntityDimensions dimensions) {
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), new EntityType<>(dimensions));
	}

	public EntityDimensions getDimensions() {
		return dimensions;
	}

	/**
	 * Gives the registry id, such as minecraft:pig, and an unregistered type falls back to the
	 * pig's id. Minecraft's EntityType.toString gives the description id instead.
	 */
	@Override
	public String toString() {
		return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
	}
}
