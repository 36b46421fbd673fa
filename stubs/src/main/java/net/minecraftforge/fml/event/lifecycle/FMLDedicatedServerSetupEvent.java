// Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent.
package net.minecraftforge.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
    public FMLDedicatedServerSetupEvent() {}
}
