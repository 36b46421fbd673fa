// Stand-in for the host's net.minecraftforge.client.model.data.ModelData.
package net.minecraftforge.client.model.data;

public class ModelData {
    public static final ModelData EMPTY = new ModelData();

    public ModelData() {}
}
