// Stand-in for Minecraft 1.21.1's Items: the vanilla items the mods name, registered as minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

public final class Items {
	public static final Item AIR = registerItem("air", new Item(new Item.Properties()));
	public static final Item ARROW = plain("arrow");
	public static final Item BOOK = plain("book");
	public static final Item BRUSH = registerItem("brush", using(UseAnim.BRUSH, 200));
	public static final Item BUCKET = registerItem("bucket", new BucketItem(new Item.Properties()));
	public static final Item EGG = plain("egg");
	public static final Item ENCHANTED_BOOK = plain("enchanted_book");
	public static final Item ENDER_PEARL = plain("ender_pearl");
	public static final Item EXPERIENCE_BOTTLE = plain("experience_bottle");
	public static final Item FILLED_MAP = plain("filled_map");
	public static final Item FIREWORK_ROCKET = registerItem("firework_rocket", new FireworkRocketItem(new Item.Properties()));
	public static final Item FIRE_CHARGE = plain("fire_charge");
	public static final Item FISHING_ROD = registerItem("fishing_rod", new FishingRodItem(new Item.Properties()));
	public static final Item FLINT_AND_STEEL = plain("flint_and_steel");
	public static final Item GOAT_HORN = registerItem("goat_horn", using(UseAnim.TOOT_HORN, 140));
	public static final Item KNOWLEDGE_BOOK = plain("knowledge_book");
	public static final Item LANTERN = registerItem("lantern", new BlockItem(Blocks.LANTERN, new Item.Properties()));
	public static final Item LINGERING_POTION = plain("lingering_potion");
	public static final Item MACE = plain("mace");
	public static final Item POWDER_SNOW_BUCKET = plain("powder_snow_bucket");
	public static final Item SHEARS = plain("shears");
	public static final Item SHIELD = registerItem("shield", using(UseAnim.BLOCK, 72000));
	public static final Item SNOWBALL = plain("snowball");
	public static final Item SOUL_LANTERN = registerItem("soul_lantern", new BlockItem(Blocks.SOUL_LANTERN, new Item.Properties()));
	public static final Item SPLASH_POTION = plain("splash_potion");
	public static final Item SPYGLASS = registerItem("spyglass", using(UseAnim.SPYGLASS, 1200));
	public static final Item TRIDENT = registerItem("trident", new TridentItem(new Item.Properties()));
	public static final Item WIND_CHARGE = plain("wind_charge");
	public static final Item WRITABLE_BOOK = plain("writable_book");
	public static final Item WRITTEN_BOOK = plain("written_book");

	private Items() {
	}

	public static Item registerItem(String name, Item item) {
		return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
	}

	/**
	 * Gives the base item, whose use passes with no effect, so the egg, snowball, ender pearl and
	 * potions here throw nothing when used, unlike the game's.
	 */
	private static Item plain(String name) {
		return registerItem(name, new Item(new Item.Properties()));
	}

	private static Item using(UseAnim animation, int duration) {
		return new Item(new Item.Properties()) {
			@Override
			public UseAnim getUseAnimation(ItemStack stack) {
				return animation;
			}

			@Override
			public int getUseDuration(ItemStack stack, LivingEntity entity) {
				return duration;
			}
		};
	}
}
