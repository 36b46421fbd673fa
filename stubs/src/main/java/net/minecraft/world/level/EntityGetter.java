// Stand-in for the host's net.minecraft.world.level.EntityGetter.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> predicate);

    List<? extends Player> m_6907_();

    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { return m_6249_(except, box, predicate); }
    default List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> !e.isSpectator()); }
    default List<Entity> getEntities(Entity except, AABB box) { return m_45933_(except, box); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> predicate) { return m_6443_(clazz, box, predicate); }
    default <T extends Entity> List<T> m_45976_(Class<T> clazz, AABB box) { return m_6443_(clazz, box, e -> !e.isSpectator()); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return m_45976_(clazz, box); }
    default List<? extends Player> players() { return m_6907_(); }

    default Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) if (uuid.equals(p.getUUID())) return p;
        return null;
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSq = -1.0;
        for (Player p : m_6907_()) {
            if (predicate != null && !predicate.test(p)) continue;
            double sq = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || sq < maxDistance * maxDistance) && (bestSq == -1.0 || sq < bestSq)) { bestSq = sq; best = p; }
        }
        return best;
    }
    /**
     * No predicate is passed, so spectators can be returned; the game's overload filters out
     * spectators.
     */
    default Player getNearestPlayer(Entity entity, double maxDistance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, null); }
}
