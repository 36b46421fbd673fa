// Stand-in for the host's thedarkcolour.kotlinforforge.AutoKotlinEventBusSubscriber.
package thedarkcolour.kotlinforforge;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Finds the classes under a package that carry {@code @Mod.EventBusSubscriber} for a mod id and registers each on
 * its bus when the current dist is among its sides (a Kotlin object's handlers through its INSTANCE).
 */
public class AutoKotlinEventBusSubscriber {
    /**
     * Classes are found by walking basePackage through the class loader's resources, where Kotlin
     * for Forge reads the mod's annotation scan data instead.
     */
    public static List<Class<?>> inject(String modid, String basePackage, ClassLoader loader) {
        List<Class<?>> done = new ArrayList<>();
        for (String name : classNames(basePackage, loader)) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (Throwable t) {
                continue;
            }
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(modid)) continue;
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            // The class itself goes to the bus, so only its static handlers are registered.
            sub.bus().bus().get().register(c);
            done.add(c);
        }
        return done;
    }

    static List<String> classNames(String basePackage, ClassLoader loader) {
        String path = basePackage.replace('.', '/');
        SortedSet<String> out = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(path))) {
                if ("file".equals(url.getProtocol())) {
                    walk(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)), basePackage, out);
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            String n = e.getName();
                            if (n.startsWith(path + "/") && n.endsWith(".class")) out.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new ArrayList<>(out);
    }

    private static void walk(File dir, String pkg, Set<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) walk(f, pkg + "." + f.getName(), out);
            else if (f.getName().endsWith(".class")) out.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
        }
    }
}
