// Stand-in for the host's net.minecraft.world.entity.ai.goal.Goal.
package net.minecraft.world.entity.ai.goal;

public class Goal {
    /**
     * This returns a fixed false; in the host's Goal the method is abstract and each goal decides.
     */
    public boolean canUse() { return false; }
    public void start() {}
    public void stop() {}
    public void tick() {}

    public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
