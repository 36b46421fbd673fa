// Stand-in for the host's net.minecraftforge.fml.loading.FMLPaths.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(null), MODSDIR("mods"), CONFIGDIR("config"), FMLCONFIG("config/fml.toml");

    private final String relative;
    private Path path;

    FMLPaths(String relative) { this.relative = relative; }

    /** GAMEDIR defaults to the system property nexuspowers.gamedir, else the working directory; the others sit under it. */
    public Path get() {
        if (path != null) return path;
        if (this == GAMEDIR) return Paths.get(System.getProperty("nexuspowers.gamedir", ".")).toAbsolutePath().normalize();
        return GAMEDIR.get().resolve(relative);
    }

    public void set(Path value) { path = value; }
}
