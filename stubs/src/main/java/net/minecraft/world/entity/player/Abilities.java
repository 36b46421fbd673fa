// Stand-in for the host's net.minecraft.world.entity.player.Abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public boolean getFlying() { return f_35935_; }
    public void setFlying(boolean v) { f_35935_ = v; }
    public boolean getMayfly() { return f_35936_; }
    public void setMayfly(boolean v) { f_35936_ = v; }
    public boolean getInstabuild() { return f_35937_; }
    public void setInstabuild(boolean v) { f_35937_ = v; }
    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float speed) { flyingSpeed = speed; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float speed) { walkingSpeed = speed; }
}
