// Stand-in for the host's net.minecraftforge.common.ForgeMod.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = attribute("step_height_addition",
            new Attribute("forge.stepHeight", 0.0D, -512.0D, 512.0D));

    /**
     * Filled at class load, not at registration as in Forge.
     */
    private static RegistryObject<Attribute> attribute(String name, Attribute value) {
        RegistryObject<Attribute> ro = new RegistryObject<>(new ResourceLocation("forge", name));
        ro.updateReference(value);
        return ro;
    }
}
