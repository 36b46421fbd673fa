// Stand-in for the host's net.minecraft.client.particle.Particle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected boolean f_107219_ = true;
    protected boolean removed;
    protected int f_107224_;
    protected int f_107225_;
    protected float gravity;
    protected float rCol = 1F;
    protected float gCol = 1F;
    protected float bCol = 1F;
    protected float f_107230_ = 1F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        setPos(x, y, z);
        f_107209_ = x;
        f_107210_ = y;
        f_107211_ = z;
        f_107225_ = 4 + (int) (Math.random() * 36);
    }

    public Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        this(level, x, y, z);
        // The velocity is kept exactly as given; Minecraft's constructor adds a random spread to
        // it first.
        f_107215_ = dx;
        f_107216_ = dy;
        f_107217_ = dz;
    }

    public void setPos(double x, double y, double z) {
        f_107212_ = x;
        f_107213_ = y;
        f_107214_ = z;
    }

    public void tick() { m_5989_(); }

    /** The SRG-named twin subclasses override; moves the particle and ages it. */
    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            remove();
            return;
        }
        f_107216_ -= 0.04 * gravity;
        // No block collision or friction here; Minecraft's tick collides with blocks and scales
        // velocity by friction each tick.
        setPos(f_107212_ + f_107215_, f_107213_ + f_107216_, f_107214_ + f_107217_);
    }

    public void render(VertexConsumer buffer, Camera camera, float partialTick) { m_5744_(buffer, camera, partialTick); }

    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType m_7556_();

    public Particle scale(float scale) { return this; }

    public Particle m_6569_(float scale) { return scale(scale); }

    public int getLifetime() { return f_107225_; }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }
}
