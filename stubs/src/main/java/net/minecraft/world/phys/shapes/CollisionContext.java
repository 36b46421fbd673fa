// Stand-in for the host's net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() { }; }
    /**
     * Ignores the entity, unlike the game.
     */
    static CollisionContext of(Entity entity) { return empty(); }
}
