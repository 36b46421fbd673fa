// Stand-in for the host's net.minecraft.commands.arguments.coordinates.Coordinates.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute or relative (~) to the source's position. */
public class Coordinates {
    private final double[] values;
    private final boolean[] relative;

    public Coordinates(double[] values, boolean[] relative) {
        this.values = values;
        this.relative = relative;
    }

    /**
     * Absolute and ~ only; in Minecraft, Coordinates is an interface also implemented by ^ local
     * coordinates.
     */
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(relative[0] ? at.x + values[0] : values[0], relative[1] ? at.y + values[1] : values[1], relative[2] ? at.z + values[2] : values[2]);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 p = getPosition(source);
        return new BlockPos((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z));
    }
}
