// Stand-in for Minecraft 1.21.1's ClientLevel: the client's copy of a level, with its entities ticked and rendered
// until they are removed.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -2048.0, -3.0E7, 3.0E7, 2048.0, 3.0E7);

    public ClientLevel() {
        super(Level.OVERWORLD, true);
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getEntities(null, EVERYWHERE, entity -> !entity.isRemoved());
    }

    public void tickEntities() {
        List<Entity> entities = getEntities(null, EVERYWHERE, entity -> !entity.isRemoved());
        for (Entity entity : entities) if (!entity.isPassenger()) entity.tick();
        for (Entity entity : entities) if (entity.isPassenger()) entity.tick();
    }
}
