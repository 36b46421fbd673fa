// Stand-in for the host's net.minecraftforge.client.event.RegisterGuiOverlaysEvent.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Keeps the overlays in drawing order, starting from the vanilla ones; the host may call them each frame. */
public class RegisterGuiOverlaysEvent extends Event {
    public record Overlay(ResourceLocation id, IGuiOverlay overlay) {}

    private final List<Overlay> order = new ArrayList<>();

    public RegisterGuiOverlaysEvent() {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) order.add(new Overlay(v.id(), null));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < order.size(); i++) if (order.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("Unknown overlay " + id);
    }

    private void insert(int index, String id, IGuiOverlay overlay) {
        // The namespace is fixed here; Forge takes the active mod's namespace and rejects an id
        // already registered, which this stub does not.
        order.add(index, new Overlay(new ResourceLocation("nexuspowers", id), overlay));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) { insert(indexOf(other) + 1, id, overlay); }

    public List<Overlay> getOverlays() { return order; }
}
