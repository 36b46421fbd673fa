// Stand-in for the host's net.minecraftforge.fml.loading.FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in runs the integrated client and server in one process. */
    public static Dist dist = Dist.CLIENT;
    /** A user's game: not a development run. */
    public static boolean production = true;
}
