// Stand-in for Minecraft 1.21.1's Model: the base of entity models.
package net.minecraft.client.model;

public abstract class Model {
}
