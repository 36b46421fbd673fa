// Stand-in for the host's net.minecraft.core.Registry.
package net.minecraft.core;

/** Only its type is used (as the T of ResourceKey<Registry<T>>); the registries themselves are Forge's. */
public interface Registry<T> {
}
