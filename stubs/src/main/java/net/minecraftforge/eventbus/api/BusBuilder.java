// Stand-in for the host's net.minecraftforge.eventbus.api.BusBuilder.
package net.minecraftforge.eventbus.api;

public class BusBuilder {
    public static BusBuilder builder() { return new BusBuilder(); }

    /**
     * Gives a plain bus; Forge's builder settings, such as startShutdown, are absent here.
     */
    public IEventBus build() { return new net.minecraftforge.eventbus.EventBus(); }
}
