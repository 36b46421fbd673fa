// Stand-in for the host's net.minecraft.client.player.Input.
package net.minecraft.client.player;

public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean f_108572_;
    public boolean f_108573_;

    /** Turns the pressed directions into impulses (keys are set by the host's key handling). */
    public void tick(boolean slow, float slowFactor) {
        f_108567_ = up == down ? 0.0F : (up ? 1.0F : -1.0F);
        f_108566_ = left == right ? 0.0F : (left ? 1.0F : -1.0F);
        if (slow) {
            f_108567_ *= slowFactor;
            f_108566_ *= slowFactor;
        }
    }
}
