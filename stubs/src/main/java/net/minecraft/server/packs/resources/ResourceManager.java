// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Reads assets/<namespace>/<path> from the classpath, as the mod's jar would supply them. */
    ResourceManager CLASSPATH = location -> {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ResourceManager.class.getClassLoader();
        if (loader.getResource(path) == null) return Optional.empty();
        ClassLoader finalLoader = loader;
        return Optional.of(new Resource("classpath", () -> finalLoader.getResourceAsStream(path)));
    };
}
