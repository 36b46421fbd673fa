// Stand-in for the host's net.minecraft.client.model.geom.EntityModelSet.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * Runs the supplier now; the game rebuilds these roots on every resource reload.
     */
    public void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) { roots.put(location, definition.get()); }

    public boolean hasLayer(ModelLayerLocation location) { return roots.containsKey(location); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition def = roots.get(location);
        if (def == null) throw new IllegalArgumentException("No model for layer " + location);
        return def.bakeRoot();
    }

    public ModelPart m_171103_(ModelLayerLocation location) { return bakeLayer(location); }
}
