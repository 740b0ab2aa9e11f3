// Stand-in for Minecraft 1.21.1's ProjectileWeaponItem: a weapon that shoots (bow, crossbow).
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
	protected ProjectileWeaponItem(Properties properties) {
		super(properties);
	}
}
