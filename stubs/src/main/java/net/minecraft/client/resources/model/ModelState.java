// Stand-in for the host's net.minecraft.client.resources.model.ModelState.
package net.minecraft.client.resources.model;

public interface ModelState {
}
