// Stand-in for the host's thedarkcolour.kotlinforforge.KotlinModLoadingContext.
package thedarkcolour.kotlinforforge;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class KotlinModLoadingContext {
    private static final KotlinModLoadingContext INSTANCE = new KotlinModLoadingContext();
    private final IEventBus kEventBus = new EventBus();

    public static KotlinModLoadingContext get() { return INSTANCE; }

    /** The mod bus: registry, setup and client registration events. */
    public IEventBus getKEventBus() { return kEventBus; }
}
