// Stand-in for the host's net.minecraft.world.entity.ai.control.MoveControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.25;
    }

    /** Turns toward the wanted position and sets the mob's speed and forward input; no pathfinding. */
    public void m_8126_() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - f_24974_.m_20185_();
            double dz = wantedZ - f_24974_.m_20189_();
            if (dx * dx + dz * dz < 2.5E-7) {
                f_24974_.f_20902_ = 0.0F;
                return;
            }
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            // The host's control turns at most 90 degrees per tick toward this angle rather than
            // snapping to it, and it jumps when the target is higher up; neither happens here.
            f_24974_.m_146922_(yaw);
            f_24974_.m_7910_((float) (speedModifier * f_24974_.m_21133_(Attributes.f_22279_)));
            f_24974_.f_20902_ = f_24974_.getSpeed();
        } else if (operation == Operation.STRAFE) {
            f_24974_.m_7910_((float) (speedModifier * f_24974_.m_21133_(Attributes.f_22279_)));
            f_24974_.f_20902_ = strafeForwards;
            f_24974_.f_20900_ = strafeRight;
            operation = Operation.WAIT;
        } else {
            f_24974_.f_20902_ = 0.0F;
        }
    }
    public void tick() { m_8126_(); }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
