// Stand-in for the host's net.minecraft.world.entity.monster.Slime.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        this.moveControl = new SlimeMoveControl(this);
    }

    public int getSize() { return size; }
    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, Math.min(size, 127));
        // The host's setSize also sets base movement speed to 0.2 + 0.1 × size and attack damage
        // to size; here only max health is set.
        m_21051_(Attributes.f_22276_).m_22100_(this.size * this.size);
        if (resetHealth) m_21153_(m_21233_());
    }

    /** The slime's hop controller: a facing and a wanted hop speed. */
    public static class SlimeMoveControl extends MoveControl {
        private float yRot;
        private int jumpDelay;
        private final Slime slime;
        private boolean isAggressive;

        public SlimeMoveControl(Slime slime) {
            super(slime);
            this.slime = slime;
            this.yRot = 180.0F * slime.m_146908_() / (float) Math.PI;
        }

        public void setDirection(float yRot, boolean aggressive) {
            this.yRot = yRot;
            this.isAggressive = aggressive;
        }

        public void setWantedMovement(double speed) {
            this.speedModifier = speed;
            this.operation = Operation.MOVE_TO;
        }

        @Override
        public void m_8126_() {
            f_24974_.m_146922_(yRot);
            f_24974_.f_20885_ = yRot;
            f_24974_.f_20883_ = yRot;
            if (operation != Operation.MOVE_TO) {
                f_24974_.f_20902_ = 0.0F;
                return;
            }
            operation = Operation.WAIT;
            if (f_24974_.m_20096_() && jumpDelay-- <= 0) {
                // The host draws a random delay of 10 to 29 ticks and divides it by 3 when the
                // slime is aggressive.
                jumpDelay = isAggressive ? 3 : 10;
                f_24974_.m_7910_((float) (speedModifier * f_24974_.m_21133_(Attributes.f_22279_)));
                f_24974_.m_21569_().m_24901_();
            } else {
                f_24974_.m_7910_(0.0F);
                f_24974_.f_20902_ = 0.0F;
                f_24974_.f_20900_ = 0.0F;
            }
        }
    }
}
