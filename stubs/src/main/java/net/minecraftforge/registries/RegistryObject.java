// Stand-in for the host's net.minecraftforge.registries.RegistryObject.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private T value;

    /**
     * Public here; Forge makes these only through RegistryObject.create.
     */
    public RegistryObject(ResourceLocation name) { this.name = name; }

    /** Filled by the DeferredRegister when its registry event fires. */
    public void updateReference(T value) { this.value = value; }

    @Override
    public T get() { return Objects.requireNonNull(value, () -> "Registry Object not present: " + name); }

    public boolean isPresent() { return value != null; }

    public ResourceLocation getId() { return name; }

    public void ifPresent(Consumer<? super T> consumer) { if (value != null) consumer.accept(value); }

    public T orElse(T other) { return value != null ? value : other; }

    @Override
    public String toString() { return "RegistryObject[" + name + "]"; }
}
